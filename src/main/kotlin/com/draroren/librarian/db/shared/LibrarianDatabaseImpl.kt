/*
 * Builds and upgrades the SQLite schema behind LibrarianDatabase and hands out the typed query
 * objects. A LibrarianDatabaseImpl wraps one SqlDriver, passes it to every query class and
 * inherits transaction handling from TransacterImpl. Its Schema object either creates the
 * version-35 layout on an empty database in one pass, or upgrades an existing database by running
 * numbered steps in ascending order, where step N turns a version-N database into version N+1.
 * migrate interleaves those steps with caller-supplied AfterVersion callbacks, so each callback
 * runs against the schema produced right after the step it names.
 */
package com.draroren.librarian.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.draroren.librarian.db.BookQueries
import com.draroren.librarian.db.BrowseQueries
import com.draroren.librarian.db.CommunityHistoryQueries
import com.draroren.librarian.db.DailyListeningStatsQueries
import com.draroren.librarian.db.IntegrityQueries
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.db.ListeningEventQueries
import com.draroren.librarian.db.NoteQueries
import com.draroren.librarian.db.PreferencesQueries
import com.draroren.librarian.db.UserListsQueries
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Exposes the Schema object through the LibrarianDatabase class reference, giving callers the
 * version number together with create and migrate.
 */
internal val KClass<LibrarianDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LibrarianDatabaseImpl.Schema

/**
 * Builds a database object over the given driver; every query object created inside it uses that
 * same driver.
 */
internal fun KClass<LibrarianDatabase>.newInstance(driver: SqlDriver): LibrarianDatabase =
    LibrarianDatabaseImpl(
    driver = driver,
)

/**
 * Implements LibrarianDatabase by combining TransacterImpl with one instance of each query class.
 * All query objects are created eagerly during construction and share the driver passed in.
 */
private class LibrarianDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), LibrarianDatabase {
  // Each query object is built once per database instance and kept for that instance's lifetime,
  // so repeated property reads return the same object.
  override val bookQueries: BookQueries = BookQueries(driver)

  override val browseQueries: BrowseQueries = BrowseQueries(driver)

  override val communityHistoryQueries: CommunityHistoryQueries = CommunityHistoryQueries(driver)

  override val dailyListeningStatsQueries: DailyListeningStatsQueries =
      DailyListeningStatsQueries(driver)

  override val integrityQueries: IntegrityQueries = IntegrityQueries(driver)

  override val listeningEventQueries: ListeningEventQueries = ListeningEventQueries(driver)

  override val noteQueries: NoteQueries = NoteQueries(driver)

  override val preferencesQueries: PreferencesQueries = PreferencesQueries(driver)

  override val userListsQueries: UserListsQueries = UserListsQueries(driver)

  // The single SqlSchema for this database. version, create and migrate have to agree: create
  // yields the version-35 layout directly, and migrate reaches version 35 through steps 1 to 34.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fresh databases get their layout only from create, and upgraded ones only from the
    // migrateInternal steps. Raising this number therefore calls for a new step guarded by the
    // current value and a matching change in create.
    override val version: Long
      get() = 35

    // Builds the complete current schema on an empty database in one pass, without running any
    // migration step, so every table and index that the steps produce must also appear here. All
    // tables are created first, in the order shown, and the indexes follow.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The book row holds both catalog metadata and per-book playback state. content_path is
      // UNIQUE, but SQLite allows any number of NULLs, so only rows that have a path are limited
      // to one each. created_at and updated_at default to strftime('%s','now') in whole Unix
      // seconds, while the cached_ tables multiply that value by 1000: a row written at second N
      // gets N here and N*1000 there. As an export example, a book at export_seq 4 with
      // exported_seq 3 stays pending until 4 is recorded.
      driver.execute(null, """
          |CREATE TABLE book (
          |    id INTEGER PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    author TEXT,
          |    author_id INTEGER,
          |    narrator TEXT,
          |    series TEXT,
          |    series_id INTEGER,
          |    series_number TEXT,
          |    genres TEXT NOT NULL, -- JSON array of genres
          |    description TEXT,
          |    duration INTEGER, -- duration in seconds (deprecated, use duration_ms)
          |    rating REAL,
          |    published_year INTEGER,
          |    cover_url TEXT NOT NULL,
          |    download_url TEXT NOT NULL,
          |    file_size INTEGER,
          |    local_cover_path TEXT,
          |    date_added TEXT NOT NULL,
          |    is_downloaded INTEGER NOT NULL DEFAULT 0,
          |    content_path TEXT UNIQUE,
          |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |
          |    -- Progress tracking (unified from book_progress table)
          |    position_ms INTEGER NOT NULL DEFAULT 0,
          |    duration_ms INTEGER NOT NULL DEFAULT 0,
          |    is_finished INTEGER NOT NULL DEFAULT 0,
          |    playback_speed REAL, -- NULL = no per-book override, follow the global default
          |    current_chapter_index INTEGER,
          |
          |    -- Chapters (JSON)
          |    chapters_json TEXT,
          |    chapters_extracted_at INTEGER,
          |
          |    -- Bookmarks (JSON)
          |    bookmarks_json TEXT,
          |
          |    -- Notes and character dossiers (JSON) - kept in sync with book_note/book_character by
          |    -- NoteRepositoryImpl so flushMetadataDirty/flushProgressDirty don't discard them.
          |    notes_json TEXT,
          |    characters_json TEXT,
          |
          |    -- History (JSON)
          |    listening_history_json TEXT,
          |    last_played_at INTEGER,
          |
          |    -- Audio files (JSON)
          |    audio_files_json TEXT,
          |
          |    -- Status
          |    status TEXT NOT NULL DEFAULT 'NotStarted',
          |
          |    -- Remote matching
          |    api_id INTEGER,
          |    is_match_dismissed INTEGER NOT NULL DEFAULT 0,
          |
          |    -- Metadata timestamps
          |    last_scanned_at INTEGER,
          |    downloaded_at INTEGER,
          |    last_integrity_check_at INTEGER,
          |
          |    -- Dirty flags for JSON persistence
          |    metadata_dirty INTEGER NOT NULL DEFAULT 0,
          |    metadata_dirty_progress INTEGER NOT NULL DEFAULT 0,
          |
          |    -- File export marker: a write bumps export_seq, the exporter records the sequence it wrote in
          |    -- exported_seq. A row is pending while export_seq > exported_seq, so a change that lands
          |    -- while a file is being written is never lost (no set-then-clear race).
          |    export_seq INTEGER NOT NULL DEFAULT 0,
          |    exported_seq INTEGER NOT NULL DEFAULT 0,
          |
          |    -- User labels
          |    user_tags TEXT NOT NULL DEFAULT '[]',
          |
          |    -- Audio settings overrides
          |    equalizer_settings_json TEXT,
          |    voice_boost INTEGER NOT NULL DEFAULT 0,
          |
          |    -- Multi-backend origin (NULL = primary DraroRen server, the historical default)
          |    backend_id TEXT,
          |    source_remote_id TEXT,
          |
          |    -- Queue/wishlist state, mirrored from the server (see SkinRuleMatcher, which reads
          |    -- these from the local cache and previously always saw false/null since there were
          |    -- no backing columns here).
          |    is_queued INTEGER NOT NULL DEFAULT 0,
          |    is_wishlisted INTEGER NOT NULL DEFAULT 0,
          |    queue_position INTEGER,
          |
          |    -- Manually marked "read" by the user. Deliberately independent of is_finished/status.
          |    is_read INTEGER NOT NULL DEFAULT 0,
          |
          |    -- Virtual combine/split provenance (LocalLibraryCombiner): JSON array of source dirs / source dir.
          |    combined_from_dirs_json TEXT,
          |    split_from_dir TEXT
          |)
          """.trimMargin(), 0)
      // book_progress keeps its own position, duration and finish state keyed by book_id, so it
      // holds at most one row per book. The ON DELETE CASCADE clauses in this schema remove child
      // rows only when foreign key enforcement is switched on for the connection; SQLite leaves it
      // off by default.
      driver.execute(null, """
          |CREATE TABLE book_progress (
          |    book_id INTEGER PRIMARY KEY REFERENCES book(id) ON DELETE CASCADE,
          |    position_ms INTEGER NOT NULL DEFAULT 0,
          |    duration_ms INTEGER NOT NULL DEFAULT 0,
          |    last_updated INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    is_finished INTEGER NOT NULL DEFAULT 0,
          |    current_chapter INTEGER,
          |    total_chapters INTEGER
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT stops SQLite from giving a deleted bookmark's id to a new row, so an id is
      // never reused for a different bookmark.
      driver.execute(null, """
          |CREATE TABLE bookmark (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
          |    position_ms INTEGER NOT NULL,
          |    title TEXT NOT NULL,
          |    note TEXT,
          |    is_auto INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    chapter_number INTEGER,
          |    chapter_title TEXT
          |)
          """.trimMargin(), 0)
      // Session rows keep two durations side by side: actual_duration is audio time and
      // adjusted_duration is speed-adjusted time. Rows carried over by the step-6 rebuild were
      // inserted without book_title and book_author, so those columns hold NULL.
      driver.execute(null, """
          |CREATE TABLE listening_session (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
          |    start_time INTEGER NOT NULL,
          |    end_time INTEGER NOT NULL,
          |    playback_speed REAL NOT NULL DEFAULT 1.0,
          |    actual_duration INTEGER NOT NULL, -- milliseconds of actual audio
          |    adjusted_duration INTEGER NOT NULL, -- speed-adjusted listening time
          |    book_title TEXT,
          |    book_author TEXT
          |)
          """.trimMargin(), 0)
      // history_event is keyed by a TEXT id supplied on insert, so inserting the same id twice
      // conflicts instead of adding a second event. metadata is never NULL and falls back to an
      // empty string when no value is given.
      driver.execute(null, """
          |CREATE TABLE history_event (
          |    id TEXT PRIMARY KEY,
          |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
          |    timestamp INTEGER NOT NULL,
          |    position_ms INTEGER NOT NULL,
          |    event_type TEXT NOT NULL,
          |    metadata TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // book_alias maps an old book id to the book id it now points at. old_id is the key, so each
      // old id resolves to exactly one book, while several old ids may share a book_id;
      // idx_book_alias_book_id serves lookups in that direction. There is no foreign key, so
      // deleting a book leaves its alias rows in place.
      driver.execute(null, """
          |CREATE TABLE book_alias (
          |    old_id INTEGER PRIMARY KEY NOT NULL,
          |    book_id INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Cached author rows keep cached_at in milliseconds, unlike the book timestamps. updated_at
      // starts at 0 and genres_json at an empty JSON array, so a freshly inserted row never has
      // NULL in those columns.
      driver.execute(null, """
          |CREATE TABLE cached_author (
          |    id INTEGER PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    biography TEXT,
          |    book_count INTEGER NOT NULL DEFAULT 0,
          |    book_count_in_genre INTEGER,
          |    image_url TEXT,
          |    genres_json TEXT NOT NULL DEFAULT '[]',
          |    is_favorite INTEGER NOT NULL DEFAULT 0,
          |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
          |    updated_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // cover_urls_json reaches upgraded databases in step 21, which also empties this table.
      // book_count_by_author, like book_count, is never NULL and starts at 0.
      driver.execute(null, """
          |CREATE TABLE cached_series (
          |    id INTEGER PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    book_count INTEGER NOT NULL DEFAULT 0,
          |    book_count_by_author INTEGER NOT NULL DEFAULT 0,
          |    authors_json TEXT NOT NULL DEFAULT '[]',
          |    is_favorite INTEGER NOT NULL DEFAULT 0,
          |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
          |    updated_at INTEGER NOT NULL DEFAULT 0,
          |    cover_urls_json TEXT NOT NULL DEFAULT '[]'
          |)
          """.trimMargin(), 0)
      // cached_genre lets book_count be NULL, unlike the author and series tables, where it
      // defaults to 0.
      driver.execute(null, """
          |CREATE TABLE cached_genre (
          |    id INTEGER PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    description TEXT,
          |    book_count INTEGER,
          |    icon_url TEXT,
          |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
          |    updated_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Holds one row per cache_type, recording when that cache last synced and how long it stays
      // valid. expiration_ms defaults to 3600000, which is 3600 seconds times 1000, or one hour.
      // last_sync_timestamp starts at 0, and step 21 deletes the 'series' row.
      driver.execute(null, """
          |CREATE TABLE browse_cache_metadata (
          |    cache_type TEXT PRIMARY KEY,
          |    last_sync_timestamp INTEGER NOT NULL DEFAULT 0,
          |    expiration_ms INTEGER NOT NULL DEFAULT 3600000
          |)
          """.trimMargin(), 0)
      // cached_book stores a whole book payload as JSON text under its id, with cached_at in
      // milliseconds.
      driver.execute(null, """
          |CREATE TABLE cached_book (
          |    id INTEGER PRIMARY KEY,
          |    book_json TEXT NOT NULL,
          |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
          |)
          """.trimMargin(), 0)
      // history_entry is keyed by all four of server_key, kind, direction and remote_id, so one
      // remote_id may appear once for each server, kind and direction combination. IF NOT EXISTS
      // matches the step-34 statement and makes this harmless when the table is already present.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS history_entry (
          |    server_key TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    direction TEXT NOT NULL,
          |    remote_id INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    subject TEXT,
          |    body TEXT NOT NULL,
          |    counterpart_id INTEGER,
          |    counterpart_name TEXT,
          |    book_id INTEGER,
          |    book_title TEXT,
          |    read_at INTEGER,
          |    reaction TEXT,
          |    reply TEXT,
          |    PRIMARY KEY (server_key, kind, direction, remote_id)
          |)
          """.trimMargin(), 0)
      // Holds one row per book per day, enforced by the (book_id, date) key. Because date is
      // zero-padded yyyy-MM-dd text, ordering by it as text is also chronological. book_id has no
      // foreign key, so these rows outlive a deleted book.
      driver.execute(null, """
          |CREATE TABLE daily_listening_stats (
          |    book_id INTEGER NOT NULL,
          |    date TEXT NOT NULL,   -- yyyy-MM-dd, matches DailyListening.date / formatTimestampToDate()
          |    total_ms INTEGER NOT NULL,
          |    session_count INTEGER NOT NULL,
          |    PRIMARY KEY (book_id, date)
          |)
          """.trimMargin(), 0)
      // Keeps at most one captured manifest revision per book; manifest_fingerprint_file holds the
      // per-file entries for the same book.
      driver.execute(null, """
          |CREATE TABLE manifest_fingerprint (
          |    book_id INTEGER PRIMARY KEY REFERENCES book(id) ON DELETE CASCADE,
          |    manifest_revision TEXT,
          |    captured_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The (book_id, filename) key allows one entry per file name within a book. size is
      // required, while checksum may be NULL.
      driver.execute(null, """
          |CREATE TABLE manifest_fingerprint_file (
          |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
          |    filename TEXT NOT NULL,
          |    size INTEGER NOT NULL,
          |    checksum TEXT,
          |    PRIMARY KEY (book_id, filename)
          |)
          """.trimMargin(), 0)
      // listening_event is keyed by a TEXT id and has no foreign key to book, so an event can name
      // a book id that has no book row. The version-3 definition had that foreign key, and step 4
      // rebuilt the table without it. When an insert leaves them out, sync_status starts at
      // 'PENDING_SYNC' and event_origin at 'LOCAL'.
      driver.execute(null, """
          |CREATE TABLE listening_event (
          |    -- Core event identification
          |    id TEXT PRIMARY KEY NOT NULL,
          |    book_id INTEGER NOT NULL,
          |    event_type TEXT NOT NULL,
          |    timestamp_ms INTEGER NOT NULL,
          |    position_ms INTEGER NOT NULL,
          |
          |    -- Metadata fields (nullable, different events use different fields)
          |    playback_speed REAL,
          |    chapter_index INTEGER,
          |    chapter_name TEXT,
          |    bookmark_id TEXT,
          |    bookmark_note TEXT,
          |    manually_marked INTEGER NOT NULL DEFAULT 0,
          |    completion_count INTEGER,
          |    session_duration_ms INTEGER,
          |    adjusted_duration_ms INTEGER,
          |    pause_count INTEGER,
          |
          |    -- Fallback sync metadata (for unmapped books)
          |    book_path TEXT,
          |    fallback_title TEXT,
          |    fallback_author TEXT,
          |    fallback_series TEXT,
          |    fallback_series_number TEXT,
          |
          |    -- Customization metadata
          |    skin_id TEXT,
          |    theme_id TEXT,
          |    platform TEXT,
          |
          |    -- Sync tracking
          |    device_id TEXT NOT NULL,
          |    timezone TEXT NOT NULL,
          |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
          |    created_at INTEGER NOT NULL,
          |    synced_at INTEGER,
          |    event_origin TEXT NOT NULL DEFAULT 'LOCAL',
          |
          |    -- Migration tracking (for data migration from old system)
          |    migrated_from TEXT,
          |    migration_source_id TEXT
          |)
          """.trimMargin(), 0)
      // book_note stores sync_status as an integer code, whereas user_list, user_list_item and
      // blocked_entity use text states. string_id is UNIQUE across the whole table, so no two
      // notes share it, even in different books.
      driver.execute(null, """
          |CREATE TABLE book_note (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    string_id TEXT NOT NULL UNIQUE,
          |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
          |    content TEXT NOT NULL,
          |    is_public INTEGER NOT NULL DEFAULT 0,
          |    position_ms INTEGER,
          |    color_tag TEXT,
          |    sync_status INTEGER NOT NULL DEFAULT 0, -- 0=synced, 1=pending_push, 2=pending_delete
          |    note_type INTEGER NOT NULL DEFAULT 0, -- 0=text, 1=file_link
          |    linked_file_path TEXT, -- set only when note_type=1
          |    linked_file_name TEXT, -- set only when note_type=1
          |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
          |)
          """.trimMargin(), 0)
      // book_id may be NULL here, so a character row can be tied only to a series_id; the cascade
      // from book then applies only to rows that carry a book_id.
      driver.execute(null, """
          |CREATE TABLE book_character (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    string_id TEXT NOT NULL UNIQUE,
          |    book_id INTEGER REFERENCES book(id) ON DELETE CASCADE,
          |    series_id INTEGER,
          |    name TEXT NOT NULL,
          |    summary TEXT NOT NULL,
          |    is_public INTEGER NOT NULL DEFAULT 0,
          |    color_tag TEXT,
          |    bullet_points_json TEXT,
          |    linked_character_ids_json TEXT,
          |    sync_status INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
          |)
          """.trimMargin(), 0)
      // A plain key/value store with one row per key. Both columns are TEXT, so any non-text
      // setting is stored as text.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS preferences (
          |    key TEXT PRIMARY KEY NOT NULL,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Lists are deleted softly: deleted is a flag, so a deleted list keeps its row and id.
      // sync_status starts at 'PENDING_SYNC', so a new list counts as pending until an update
      // changes it.
      driver.execute(null, """
          |CREATE TABLE user_list (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    is_default INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
          |    deleted INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // A book's membership in a list is one row keyed by (list_id, book_id). Because deleted is
      // only a flag, a removed membership still occupies that key, so adding the same book to the
      // same list again meets the existing row. Neither column references another table.
      driver.execute(null, """
          |CREATE TABLE user_list_item (
          |    list_id TEXT NOT NULL,
          |    book_id INTEGER NOT NULL,
          |    added_at INTEGER NOT NULL,
          |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (list_id, book_id)
          |)
          """.trimMargin(), 0)
      // Holds one row per (entity_type, entity_value) pair. Blocking the same value again under
      // the same type conflicts with the first row, even when that row's deleted flag is set.
      driver.execute(null, """
          |CREATE TABLE blocked_entity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    entity_type TEXT NOT NULL,
          |    entity_ref_id INTEGER,
          |    entity_value TEXT NOT NULL,
          |    entity_label TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    UNIQUE(entity_type, entity_value)
          |)
          """.trimMargin(), 0)
      // Indexes come after every CREATE TABLE because SQLite rejects an index on a table that does
      // not yet exist.
      driver.execute(null, "CREATE INDEX idx_bookmark_book_id ON bookmark(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_session_book_id ON listening_session(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_session_start_time ON listening_session(start_time)", 0)
      driver.execute(null, "CREATE INDEX idx_history_event_book_id ON history_event(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_history_event_timestamp ON history_event(timestamp)", 0)
      driver.execute(null, "CREATE INDEX idx_book_status ON book(status)", 0)
      driver.execute(null, "CREATE INDEX idx_book_last_played ON book(last_played_at)", 0)
      // Upgraded databases get the author, series, api and backend indexes in step 29, and the
      // title and date_added indexes in step 30.
      driver.execute(null, "CREATE INDEX idx_book_author_id ON book(author_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_series_id ON book(series_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_api_id ON book(api_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_backend_id ON book(backend_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_title ON book(title)", 0)
      driver.execute(null, "CREATE INDEX idx_book_date_added ON book(date_added)", 0)
      driver.execute(null, "CREATE INDEX idx_book_alias_book_id ON book_alias(book_id)", 0)
      // The next three are partial indexes: each holds only the rows that meet its WHERE, so a
      // scan for dirty or pending books touches only those rows. SQLite uses a partial index only
      // when the query's own WHERE implies the index condition.
      driver.execute(null, "CREATE INDEX idx_book_metadata_dirty ON book(id) WHERE metadata_dirty = 1", 0)
      // A row with export_seq 5 and exported_seq 5 is absent from this index; one with 6 and 5 is
      // present.
      driver.execute(null, "CREATE INDEX idx_book_export_pending ON book(id) WHERE export_seq > exported_seq", 0)
      driver.execute(null, "CREATE INDEX idx_book_metadata_dirty_progress ON book(id) WHERE metadata_dirty_progress = 1", 0)
      // NOCASE indexes can serve lookups and ordering that use NOCASE collation, so 'abc' and
      // 'ABC' compare equal and sort together.
      driver.execute(null, "CREATE INDEX idx_cached_author_name ON cached_author(name COLLATE NOCASE)", 0)
      driver.execute(null, "CREATE INDEX idx_cached_series_name ON cached_series(name COLLATE NOCASE)", 0)
      driver.execute(null, "CREATE INDEX idx_cached_genre_name ON cached_genre(name COLLATE NOCASE)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_history_entry_time ON history_entry(server_key, direction, created_at)", 0)
      // Because book_id is this index's leading column, it also answers lookups by book_id alone;
      // step 30 therefore drops the separate idx_listening_event_book_id.
      driver.execute(null, "CREATE INDEX idx_listening_event_timestamp ON listening_event(book_id, timestamp_ms)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_event_type ON listening_event(event_type)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_event_sync_status ON listening_event(sync_status)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_event_device ON listening_event(device_id)", 0)
      driver.execute(null, "CREATE INDEX idx_listening_event_migrated ON listening_event(migrated_from)", 0)
      // Indexing timestamp_ms alone supports time-range scans across all books, which the
      // (book_id, timestamp_ms) index cannot serve without a book_id.
      driver.execute(null, "CREATE INDEX idx_listening_event_timestamp_ms ON listening_event(timestamp_ms)", 0)
      driver.execute(null, "CREATE INDEX idx_book_note_book_id ON book_note(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_note_sync_status ON book_note(sync_status)", 0)
      driver.execute(null, "CREATE INDEX idx_book_character_book_id ON book_character(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_book_character_series_id ON book_character(series_id)", 0)
      // user_list_item's key starts with list_id, so finding every list that contains a given book
      // needs this separate book_id index.
      driver.execute(null, "CREATE INDEX user_list_item_book_id_idx ON user_list_item(book_id)", 0)
      driver.execute(null, "CREATE INDEX idx_user_list_item_sync_status ON user_list_item(sync_status)", 0)
      return QueryResult.Unit
    }

    // Runs the numbered upgrade steps between two versions. Block N is guarded by oldVersion <= N
    // and newVersion > N and turns a version-N database into version N+1. For oldVersion 20 and
    // newVersion 23, exactly blocks 20, 21 and 22 run, in that order. Each block assumes the
    // schema left by all earlier blocks, so a new step goes at the end with the next number.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // ALTER TABLE ADD COLUMN appends local_cover_path, and existing rows get NULL.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN local_cover_path TEXT", 0)
      }
      // Step 2 creates the browse cache tables with IF NOT EXISTS, so it also succeeds when they
      // already exist.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS cached_author (
            |    id INTEGER PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    biography TEXT,
            |    book_count INTEGER NOT NULL DEFAULT 0,
            |    book_count_in_genre INTEGER,
            |    image_url TEXT,
            |    genres_json TEXT NOT NULL DEFAULT '[]',
            |    is_favorite INTEGER NOT NULL DEFAULT 0,
            |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
            |    updated_at INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS cached_series (
            |    id INTEGER PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    book_count INTEGER NOT NULL DEFAULT 0,
            |    book_count_by_author INTEGER NOT NULL DEFAULT 0,
            |    authors_json TEXT NOT NULL DEFAULT '[]',
            |    is_favorite INTEGER NOT NULL DEFAULT 0,
            |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
            |    updated_at INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS cached_genre (
            |    id INTEGER PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    description TEXT,
            |    book_count INTEGER,
            |    icon_url TEXT,
            |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
            |    updated_at INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS browse_cache_metadata (
            |    cache_type TEXT PRIMARY KEY,
            |    last_sync_timestamp INTEGER NOT NULL DEFAULT 0,
            |    expiration_ms INTEGER NOT NULL DEFAULT 3600000
            |)
            """.trimMargin(), 0)
        // The NOCASE name indexes use IF NOT EXISTS as well, so the step succeeds when they are
        // already present.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cached_author_name ON cached_author(name COLLATE NOCASE)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cached_series_name ON cached_series(name COLLATE NOCASE)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cached_genre_name ON cached_genre(name COLLATE NOCASE)", 0)
      }
      // Step 3 creates listening_event with a foreign key to book and a plain book_id index. Step
      // 4 removes the foreign key, and step 30 drops that index.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS listening_event (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
            |    event_type TEXT NOT NULL,
            |    timestamp_ms INTEGER NOT NULL,
            |    position_ms INTEGER NOT NULL,
            |    playback_speed REAL,
            |    chapter_index INTEGER,
            |    chapter_name TEXT,
            |    bookmark_id TEXT,
            |    bookmark_note TEXT,
            |    manually_marked INTEGER NOT NULL DEFAULT 0,
            |    completion_count INTEGER,
            |    session_duration_ms INTEGER,
            |    adjusted_duration_ms INTEGER,
            |    pause_count INTEGER,
            |    device_id TEXT NOT NULL,
            |    timezone TEXT NOT NULL,
            |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
            |    created_at INTEGER NOT NULL,
            |    synced_at INTEGER,
            |    migrated_from TEXT,
            |    migration_source_id TEXT
            |)
            """.trimMargin(), 0)
        // This book_id-only index is later judged redundant next to the (book_id, timestamp_ms)
        // index on the following line.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_book_id ON listening_event(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_timestamp ON listening_event(book_id, timestamp_ms)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_type ON listening_event(event_type)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_sync_status ON listening_event(sync_status)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_device ON listening_event(device_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_event_migrated ON listening_event(migrated_from)", 0)
      }
      // Step 4 rebuilds listening_event because SQLite's ALTER TABLE cannot drop a constraint. It
      // creates a copy without the book foreign key and with the fallback, skin, theme and
      // platform columns, copies the rows, drops the old table and renames the copy. The added
      // columns are left out of the INSERT, so every copied row holds NULL in them.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |CREATE TABLE listening_event_new (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    book_id INTEGER NOT NULL,
            |    event_type TEXT NOT NULL,
            |    timestamp_ms INTEGER NOT NULL,
            |    position_ms INTEGER NOT NULL,
            |    playback_speed REAL,
            |    chapter_index INTEGER,
            |    chapter_name TEXT,
            |    bookmark_id TEXT,
            |    bookmark_note TEXT,
            |    manually_marked INTEGER NOT NULL DEFAULT 0,
            |    completion_count INTEGER,
            |    session_duration_ms INTEGER,
            |    adjusted_duration_ms INTEGER,
            |    pause_count INTEGER,
            |    book_path TEXT,
            |    fallback_title TEXT,
            |    fallback_author TEXT,
            |    fallback_series TEXT,
            |    fallback_series_number TEXT,
            |    skin_id TEXT,
            |    theme_id TEXT,
            |    platform TEXT,
            |    device_id TEXT NOT NULL,
            |    timezone TEXT NOT NULL,
            |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
            |    created_at INTEGER NOT NULL,
            |    synced_at INTEGER,
            |    migrated_from TEXT,
            |    migration_source_id TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO listening_event_new (
            |    id, book_id, event_type, timestamp_ms, position_ms,
            |    playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note,
            |    manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count,
            |    device_id, timezone, sync_status, created_at, synced_at,
            |    migrated_from, migration_source_id
            |)
            |SELECT
            |    id, book_id, event_type, timestamp_ms, position_ms,
            |    playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note,
            |    manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count,
            |    device_id, timezone, sync_status, created_at, synced_at,
            |    migrated_from, migration_source_id
            |FROM listening_event
            """.trimMargin(), 0)
        // The old table has to be dropped before the rename because the name listening_event must
        // be free. Dropping it also removes its indexes, so the plain CREATE INDEX statements
        // below can reuse the same names without IF NOT EXISTS.
        driver.execute(null, "DROP TABLE listening_event", 0)
        driver.execute(null, "ALTER TABLE listening_event_new RENAME TO listening_event", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_book_id ON listening_event(book_id)", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_timestamp ON listening_event(book_id, timestamp_ms)", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_type ON listening_event(event_type)", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_sync_status ON listening_event(sync_status)", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_device ON listening_event(device_id)", 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_migrated ON listening_event(migrated_from)", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "SELECT 1", 0)
      }
      // Step 6 rebuilds listening_session with no foreign key to book and with book_title and
      // book_author. The INSERT omits those two columns, so copied sessions hold NULL in them.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |CREATE TABLE listening_session_new (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    book_id INTEGER NOT NULL,
            |    start_time INTEGER NOT NULL,
            |    end_time INTEGER NOT NULL,
            |    playback_speed REAL NOT NULL DEFAULT 1.0,
            |    actual_duration INTEGER NOT NULL,
            |    adjusted_duration INTEGER NOT NULL,
            |    book_title TEXT,
            |    book_author TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO listening_session_new (id, book_id, start_time, end_time, playback_speed, actual_duration, adjusted_duration)
            |SELECT id, book_id, start_time, end_time, playback_speed, actual_duration, adjusted_duration
            |FROM listening_session
            """.trimMargin(), 0)
        // Dropping the old table frees the name for the rename and removes its indexes; the IF NOT
        // EXISTS statements below then build them on the renamed table.
        driver.execute(null, "DROP TABLE listening_session", 0)
        driver.execute(null, "ALTER TABLE listening_session_new RENAME TO listening_session", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_session_book_id ON listening_session(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_listening_session_start_time ON listening_session(start_time)", 0)
      }
      // Step 7 rebuilds book with the column set shown. The INSERT copies only the columns it
      // lists; api_id, is_match_dismissed, last_scanned_at, downloaded_at and both dirty flags are
      // not listed, so they start at their defaults (NULL or 0) in book_new.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |CREATE TABLE book_new (
            |    id INTEGER PRIMARY KEY,
            |    title TEXT NOT NULL,
            |    author TEXT,
            |    narrator TEXT,
            |    series TEXT,
            |    series_id INTEGER,
            |    series_number TEXT,
            |    genres TEXT NOT NULL,
            |    description TEXT,
            |    duration INTEGER,
            |    rating REAL,
            |    published_year INTEGER,
            |    cover_url TEXT NOT NULL,
            |    download_url TEXT NOT NULL,
            |    file_size INTEGER,
            |    local_cover_path TEXT,
            |    date_added TEXT NOT NULL,
            |    is_downloaded INTEGER NOT NULL DEFAULT 0,
            |    content_path TEXT,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    position_ms INTEGER NOT NULL DEFAULT 0,
            |    duration_ms INTEGER NOT NULL DEFAULT 0,
            |    is_finished INTEGER NOT NULL DEFAULT 0,
            |    current_chapter_index INTEGER,
            |    chapters_json TEXT,
            |    chapters_extracted_at INTEGER,
            |    bookmarks_json TEXT,
            |    listening_history_json TEXT,
            |    last_played_at INTEGER,
            |    audio_files_json TEXT,
            |    status TEXT NOT NULL DEFAULT 'NotStarted',
            |    api_id INTEGER,
            |    is_match_dismissed INTEGER NOT NULL DEFAULT 0,
            |    last_scanned_at INTEGER,
            |    downloaded_at INTEGER,
            |    metadata_dirty INTEGER NOT NULL DEFAULT 0,
            |    metadata_dirty_progress INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO book_new (
            |    id, title, author, narrator, series, series_id, series_number,
            |    genres, description, duration, rating, published_year,
            |    cover_url, download_url, file_size, local_cover_path, date_added,
            |    is_downloaded, content_path, created_at, updated_at,
            |    position_ms, duration_ms, is_finished, current_chapter_index,
            |    chapters_json, chapters_extracted_at, bookmarks_json,
            |    listening_history_json, last_played_at, audio_files_json, status
            |)
            |SELECT
            |    id, title, author, narrator, series, series_id, series_number,
            |    genres, description, duration, rating, published_year,
            |    cover_url, download_url, file_size, local_cover_path, date_added,
            |    is_downloaded, content_path, created_at, updated_at,
            |    position_ms, duration_ms, is_finished, current_chapter_index,
            |    chapters_json, chapters_extracted_at, bookmarks_json,
            |    listening_history_json, last_played_at, audio_files_json, status
            |FROM book
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE book", 0)
        driver.execute(null, "ALTER TABLE book_new RENAME TO book", 0)
        // Recreate the indexes
        driver.execute(null, "CREATE INDEX idx_book_status ON book(status)", 0)
        driver.execute(null, "CREATE INDEX idx_book_last_played ON book(last_played_at)", 0)
        // Step 30 drops this index once the UNIQUE constraint from step 8 provides its own
        // automatic index on content_path.
        driver.execute(null, "CREATE INDEX idx_book_content_path ON book(content_path)", 0)
      }
      // Step 8 adds UNIQUE to content_path, so duplicate paths must be removed during the copy.
      // The first SELECT keeps a row with a path only when no row with the same path has a later
      // updated_at or, on a tie, a higher id. For rows (id 5, updated 100) and (id 7, updated 200)
      // sharing a path, only 7 survives. The UNION ALL branch keeps every NULL-path row, since
      // UNIQUE allows any number of them.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE book_new (
            |    id INTEGER PRIMARY KEY,
            |    title TEXT NOT NULL,
            |    author TEXT,
            |    narrator TEXT,
            |    series TEXT,
            |    series_id INTEGER,
            |    series_number TEXT,
            |    genres TEXT NOT NULL,
            |    description TEXT,
            |    duration INTEGER,
            |    rating REAL,
            |    published_year INTEGER,
            |    cover_url TEXT NOT NULL,
            |    download_url TEXT NOT NULL,
            |    file_size INTEGER,
            |    local_cover_path TEXT,
            |    date_added TEXT NOT NULL,
            |    is_downloaded INTEGER NOT NULL DEFAULT 0,
            |    content_path TEXT UNIQUE,
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL,
            |    position_ms INTEGER NOT NULL DEFAULT 0,
            |    duration_ms INTEGER NOT NULL DEFAULT 0,
            |    is_finished INTEGER NOT NULL DEFAULT 0,
            |    current_chapter_index INTEGER,
            |    chapters_json TEXT,
            |    chapters_extracted_at INTEGER,
            |    bookmarks_json TEXT,
            |    listening_history_json TEXT,
            |    last_played_at INTEGER,
            |    audio_files_json TEXT,
            |    status TEXT NOT NULL DEFAULT 'NotStarted',
            |    api_id INTEGER,
            |    is_match_dismissed INTEGER NOT NULL DEFAULT 0,
            |    last_scanned_at INTEGER,
            |    downloaded_at INTEGER,
            |    metadata_dirty INTEGER NOT NULL DEFAULT 0,
            |    metadata_dirty_progress INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        // INSERT INTO book_new has no column list, so each SELECT must name exactly book_new's
        // columns in declared order. Adding a column to book_new without adding it to both SELECTs
        // makes the value count differ from the column count, and SQLite rejects the statement.
        driver.execute(null, """
            |INSERT INTO book_new
            |SELECT b.id, b.title, b.author, b.narrator, b.series, b.series_id, b.series_number, b.genres, b.description, b.duration, b.rating, b.published_year, b.cover_url, b.download_url, b.file_size, b.local_cover_path, b.date_added, b.is_downloaded, b.content_path, b.created_at, b.updated_at, b.position_ms, b.duration_ms, b.is_finished, b.current_chapter_index, b.chapters_json, b.chapters_extracted_at, b.bookmarks_json, b.listening_history_json, b.last_played_at, b.audio_files_json, b.status, b.api_id, b.is_match_dismissed, b.last_scanned_at, b.downloaded_at, b.metadata_dirty, b.metadata_dirty_progress FROM book b
            |WHERE b.content_path IS NOT NULL
            |AND NOT EXISTS (
            |    SELECT 1 FROM book newer
            |    WHERE newer.content_path = b.content_path
            |    AND (
            |        newer.updated_at > b.updated_at
            |        OR (newer.updated_at = b.updated_at AND newer.id > b.id)
            |    )
            |)
            |UNION ALL
            |SELECT book.id, book.title, book.author, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.metadata_dirty, book.metadata_dirty_progress FROM book WHERE content_path IS NULL
            """.trimMargin(), 0)
        // Same drop-then-rename order as step 7: the old table and its indexes go, so the three
        // indexes are created anew right after.
        driver.execute(null, "DROP TABLE book", 0)
        driver.execute(null, "ALTER TABLE book_new RENAME TO book", 0)
        driver.execute(null, "CREATE INDEX idx_book_status ON book(status)", 0)
        driver.execute(null, "CREATE INDEX idx_book_last_played ON book(last_played_at)", 0)
        driver.execute(null, "CREATE INDEX idx_book_content_path ON book(content_path)", 0)
      }
      // ALTER TABLE ADD COLUMN appends author_id after every existing column; step 24 moves it
      // next to author by rebuilding the table.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN author_id INTEGER", 0)
      }
      // The NOT NULL DEFAULT 1.0 speed added here is loosened in step 24, which makes the column
      // nullable and turns stored 1.0 values into NULL.
      if (oldVersion <= 10 && newVersion > 10) {
        // Per-book playback speed (defaults to 1.0x)
        driver.execute(null, "ALTER TABLE book ADD COLUMN playback_speed REAL NOT NULL DEFAULT 1.0", 0)
      }
      // Existing rows receive '[]' from the default, so user_tags is never NULL.
      if (oldVersion <= 11 && newVersion > 11) {
        // User labels (JSON array)
        driver.execute(null, "ALTER TABLE book ADD COLUMN user_tags TEXT NOT NULL DEFAULT '[]'", 0)
      }
      // Both tables use IF NOT EXISTS. Their color and JSON columns arrive in step 17, which
      // rebuilds both tables.
      if (oldVersion <= 12 && newVersion > 12) {
        // User notes table
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS book_note (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    string_id TEXT NOT NULL UNIQUE,
            |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
            |    content TEXT NOT NULL,
            |    is_public INTEGER NOT NULL DEFAULT 0,
            |    position_ms INTEGER,
            |    sync_status INTEGER NOT NULL DEFAULT 0,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            |)
            """.trimMargin(), 0)
        // Character summaries table (book-specific and series-wide)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS book_character (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    string_id TEXT NOT NULL UNIQUE,
            |    book_id INTEGER REFERENCES book(id) ON DELETE CASCADE,
            |    series_id INTEGER,
            |    name TEXT NOT NULL,
            |    summary TEXT NOT NULL,
            |    is_public INTEGER NOT NULL DEFAULT 0,
            |    sync_status INTEGER NOT NULL DEFAULT 0,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_note_book_id ON book_note(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_note_sync_status ON book_note(sync_status)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_character_book_id ON book_character(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_character_series_id ON book_character(series_id)", 0)
      }
      // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given, so existing
      // rows get voice_boost 0, and equalizer_settings_json starts NULL.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN equalizer_settings_json TEXT", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN voice_boost INTEGER NOT NULL DEFAULT 0", 0)
      }
      // Without IF EXISTS, this statement requires a table named Download to be present at version
      // 15.
      if (oldVersion <= 14 && newVersion > 14) {
        driver.execute(null, "DROP TABLE Download", 0)
      }
      // Both multi-backend columns start NULL for existing rows, which the book definition treats
      // as the primary server.
      if (oldVersion <= 15 && newVersion > 15) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN backend_id TEXT", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN source_remote_id TEXT", 0)
      }
      // The column starts NULL, so books that existed before this step have no recorded integrity
      // check.
      if (oldVersion <= 16 && newVersion > 16) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN last_integrity_check_at INTEGER", 0)
      }
      // Step 17 rebuilds book_note and book_character to add color_tag and, for characters, the
      // two JSON columns. The old table is renamed first and the new one is created under the
      // original name. Copied rows keep their id and string_id, and the added columns start NULL.
      if (oldVersion <= 17 && newVersion > 17) {
        driver.execute(null, "ALTER TABLE book_note RENAME TO book_note_old", 0)
        driver.execute(null, """
            |CREATE TABLE book_note (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    string_id TEXT NOT NULL UNIQUE,
            |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
            |    content TEXT NOT NULL,
            |    is_public INTEGER NOT NULL DEFAULT 0,
            |    position_ms INTEGER,
            |    color_tag TEXT,
            |    sync_status INTEGER NOT NULL DEFAULT 0,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO book_note (
            |    id,
            |    string_id,
            |    book_id,
            |    content,
            |    is_public,
            |    position_ms,
            |    sync_status,
            |    created_at,
            |    updated_at
            |)
            |SELECT
            |    id,
            |    string_id,
            |    book_id,
            |    content,
            |    is_public,
            |    position_ms,
            |    sync_status,
            |    created_at,
            |    updated_at
            |FROM book_note_old
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE book_note_old", 0)
        // The rename moved the old indexes along with book_note_old, and the DROP removed them, so
        // these IF NOT EXISTS statements build fresh ones. Run before the DROP, they would have
        // found the names still taken and done nothing.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_note_book_id ON book_note(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_note_sync_status ON book_note(sync_status)", 0)
        // book_character goes through the same rename, create, copy and drop sequence, and its
        // indexes are rebuilt only after book_character_old is dropped, for the same reason.
        driver.execute(null, "ALTER TABLE book_character RENAME TO book_character_old", 0)
        driver.execute(null, """
            |CREATE TABLE book_character (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    string_id TEXT NOT NULL UNIQUE,
            |    book_id INTEGER REFERENCES book(id) ON DELETE CASCADE,
            |    series_id INTEGER,
            |    name TEXT NOT NULL,
            |    summary TEXT NOT NULL,
            |    is_public INTEGER NOT NULL DEFAULT 0,
            |    color_tag TEXT,
            |    bullet_points_json TEXT,
            |    linked_character_ids_json TEXT,
            |    sync_status INTEGER NOT NULL DEFAULT 0,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO book_character (
            |    id,
            |    string_id,
            |    book_id,
            |    series_id,
            |    name,
            |    summary,
            |    is_public,
            |    sync_status,
            |    created_at,
            |    updated_at
            |)
            |SELECT
            |    id,
            |    string_id,
            |    book_id,
            |    series_id,
            |    name,
            |    summary,
            |    is_public,
            |    sync_status,
            |    created_at,
            |    updated_at
            |FROM book_character_old
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE book_character_old", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_character_book_id ON book_character(book_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_character_series_id ON book_character(series_id)", 0)
      }
      if (oldVersion <= 18 && newVersion > 18) {
        // Keep notes/characters in sync with the book_note/book_character tables at the parent
        // row level so flushMetadataDirty/flushProgressDirty can't discard them.
        driver.execute(null, "ALTER TABLE book ADD COLUMN notes_json TEXT", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN characters_json TEXT", 0)
      }
      if (oldVersion <= 19 && newVersion > 19) {
        // Back the queue/wishlist state that SkinRuleMatcher reads.
        driver.execute(null, "ALTER TABLE book ADD COLUMN is_queued INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN is_wishlisted INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN queue_position INTEGER", 0)
      }
      if (oldVersion <= 20 && newVersion > 20) {
        // User-marked "read" state, independent of is_finished/status.
        driver.execute(null, "ALTER TABLE book ADD COLUMN is_read INTEGER NOT NULL DEFAULT 0", 0)
      }
      // Step 21 adds cover_urls_json, empties cached_series and deletes the 'series' row from
      // browse_cache_metadata. After this step the series cache holds no rows and no recorded sync
      // time.
      if (oldVersion <= 21 && newVersion > 21) {
        driver.execute(null, "ALTER TABLE cached_series ADD COLUMN cover_urls_json TEXT NOT NULL DEFAULT '[]'", 0)
        driver.execute(null, "DELETE FROM cached_series", 0)
        driver.execute(null, "DELETE FROM browse_cache_metadata WHERE cache_type = 'series'", 0)
      }
      // Step 22 adds per-day listening totals, plus a timestamp_ms-only index on listening_event
      // for range scans that do not start from a book_id.
      if (oldVersion <= 22 && newVersion > 22) {
        driver.execute(null, """
            |CREATE TABLE daily_listening_stats (
            |    book_id INTEGER NOT NULL,
            |    date TEXT NOT NULL,
            |    total_ms INTEGER NOT NULL,
            |    session_count INTEGER NOT NULL,
            |    PRIMARY KEY (book_id, date)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX idx_listening_event_timestamp_ms ON listening_event(timestamp_ms)", 0)
      }
      // The 'LOCAL' default labels every event that existed before this step as local.
      if (oldVersion <= 23 && newVersion > 23) {
        driver.execute(null, "ALTER TABLE listening_event ADD COLUMN event_origin TEXT NOT NULL DEFAULT 'LOCAL'", 0)
      }
      // Step 24 rebuilds book because ALTER TABLE cannot remove a NOT NULL constraint, so
      // playback_speed becomes nullable here. The rebuild also moves author_id from the end of the
      // table to just after author.
      if (oldVersion <= 24 && newVersion > 24) {
        driver.execute(null, """
            |CREATE TABLE book_new (
            |    id INTEGER PRIMARY KEY,
            |    title TEXT NOT NULL,
            |    author TEXT,
            |    author_id INTEGER,
            |    narrator TEXT,
            |    series TEXT,
            |    series_id INTEGER,
            |    series_number TEXT,
            |    genres TEXT NOT NULL,
            |    description TEXT,
            |    duration INTEGER,
            |    rating REAL,
            |    published_year INTEGER,
            |    cover_url TEXT NOT NULL,
            |    download_url TEXT NOT NULL,
            |    file_size INTEGER,
            |    local_cover_path TEXT,
            |    date_added TEXT NOT NULL,
            |    is_downloaded INTEGER NOT NULL DEFAULT 0,
            |    content_path TEXT UNIQUE,
            |    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    updated_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |
            |    position_ms INTEGER NOT NULL DEFAULT 0,
            |    duration_ms INTEGER NOT NULL DEFAULT 0,
            |    is_finished INTEGER NOT NULL DEFAULT 0,
            |    playback_speed REAL,
            |    current_chapter_index INTEGER,
            |
            |    chapters_json TEXT,
            |    chapters_extracted_at INTEGER,
            |
            |    bookmarks_json TEXT,
            |
            |    notes_json TEXT,
            |    characters_json TEXT,
            |
            |    listening_history_json TEXT,
            |    last_played_at INTEGER,
            |
            |    audio_files_json TEXT,
            |
            |    status TEXT NOT NULL DEFAULT 'NotStarted',
            |
            |    api_id INTEGER,
            |    is_match_dismissed INTEGER NOT NULL DEFAULT 0,
            |
            |    last_scanned_at INTEGER,
            |    downloaded_at INTEGER,
            |    last_integrity_check_at INTEGER,
            |
            |    metadata_dirty INTEGER NOT NULL DEFAULT 0,
            |    metadata_dirty_progress INTEGER NOT NULL DEFAULT 0,
            |
            |    user_tags TEXT NOT NULL DEFAULT '[]',
            |
            |    equalizer_settings_json TEXT,
            |    voice_boost INTEGER NOT NULL DEFAULT 0,
            |
            |    backend_id TEXT,
            |    source_remote_id TEXT,
            |
            |    is_queued INTEGER NOT NULL DEFAULT 0,
            |    is_wishlisted INTEGER NOT NULL DEFAULT 0,
            |    queue_position INTEGER,
            |
            |    is_read INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        // The INSERT has no column list, so the SELECT order must match book_new. The CASE turns a
        // stored speed of exactly 1.0 into NULL, meaning no per-book override, and copies any
        // other value: 1.25 stays 1.25. Because content_path stays UNIQUE, the copy relies on step
        // 8 having already removed duplicate paths.
        driver.execute(null, """
            |INSERT INTO book_new
            |SELECT
            |    id, title, author, author_id, narrator, series, series_id, series_number,
            |    genres, description, duration, rating, published_year, cover_url, download_url,
            |    file_size, local_cover_path, date_added, is_downloaded, content_path, created_at, updated_at,
            |    position_ms, duration_ms, is_finished,
            |    CASE WHEN playback_speed = 1.0 THEN NULL ELSE playback_speed END,
            |    current_chapter_index,
            |    chapters_json, chapters_extracted_at,
            |    bookmarks_json,
            |    notes_json, characters_json,
            |    listening_history_json, last_played_at,
            |    audio_files_json,
            |    status,
            |    api_id, is_match_dismissed,
            |    last_scanned_at, downloaded_at, last_integrity_check_at,
            |    metadata_dirty, metadata_dirty_progress,
            |    user_tags,
            |    equalizer_settings_json, voice_boost,
            |    backend_id, source_remote_id,
            |    is_queued, is_wishlisted, queue_position,
            |    is_read
            |FROM book
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE book", 0)
        driver.execute(null, "ALTER TABLE book_new RENAME TO book", 0)
        // Only the three indexes present before this step are rebuilt; the author, series, api and
        // backend indexes come in step 29.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_status ON book(status)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_last_played ON book(last_played_at)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_content_path ON book(content_path)", 0)
      }
      // Step 25 creates the list and block tables without IF NOT EXISTS, so it expects none of
      // them to exist yet.
      if (oldVersion <= 25 && newVersion > 25) {
        driver.execute(null, """
            |CREATE TABLE user_list (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    is_default INTEGER NOT NULL DEFAULT 0,
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL,
            |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
            |    deleted INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE user_list_item (
            |    list_id TEXT NOT NULL,
            |    book_id INTEGER NOT NULL,
            |    added_at INTEGER NOT NULL,
            |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
            |    deleted INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (list_id, book_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX user_list_item_book_id_idx ON user_list_item(book_id)", 0)
        driver.execute(null, """
            |CREATE TABLE blocked_entity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    entity_type TEXT NOT NULL,
            |    entity_ref_id INTEGER,
            |    entity_value TEXT NOT NULL,
            |    entity_label TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    sync_status TEXT NOT NULL DEFAULT 'PENDING_SYNC',
            |    deleted INTEGER NOT NULL DEFAULT 0,
            |    UNIQUE(entity_type, entity_value)
            |)
            """.trimMargin(), 0)
      }
      // Step 26 creates cached_book empty, with cached_at in milliseconds like the other cache
      // tables.
      if (oldVersion <= 26 && newVersion > 26) {
        driver.execute(null, """
            |CREATE TABLE cached_book (
            |    id INTEGER PRIMARY KEY,
            |    book_json TEXT NOT NULL,
            |    cached_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
            |)
            """.trimMargin(), 0)
      }
      // Existing notes get note_type 0 from the default, and both linked-file columns stay NULL
      // for them.
      if (oldVersion <= 27 && newVersion > 27) {
        driver.execute(null, "ALTER TABLE book_note ADD COLUMN note_type INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE book_note ADD COLUMN linked_file_path TEXT", 0)
        driver.execute(null, "ALTER TABLE book_note ADD COLUMN linked_file_name TEXT", 0)
      }
      // Step 28 adds both manifest tables; both cascade from book and both start empty.
      if (oldVersion <= 28 && newVersion > 28) {
        driver.execute(null, """
            |CREATE TABLE manifest_fingerprint (
            |    book_id INTEGER PRIMARY KEY REFERENCES book(id) ON DELETE CASCADE,
            |    manifest_revision TEXT,
            |    captured_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE manifest_fingerprint_file (
            |    book_id INTEGER NOT NULL REFERENCES book(id) ON DELETE CASCADE,
            |    filename TEXT NOT NULL,
            |    size INTEGER NOT NULL,
            |    checksum TEXT,
            |    PRIMARY KEY (book_id, filename)
            |)
            """.trimMargin(), 0)
      }
      // Step 29 indexes the book lookup columns. IF NOT EXISTS lets the step succeed when an index
      // of the same name already exists.
      if (oldVersion <= 29 && newVersion > 29) {
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_author_id ON book(author_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_series_id ON book(series_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_api_id ON book(api_id)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_backend_id ON book(backend_id)", 0)
      }
      // Step 30 adds the title, date and partial dirty-flag indexes, then drops three older ones.
      // The book_id index on listening_event is covered by the (book_id, timestamp_ms) index, and
      // the content_path index by the automatic index behind its UNIQUE constraint. IF EXISTS lets
      // each DROP succeed whether or not the index is there.
      if (oldVersion <= 30 && newVersion > 30) {
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_title ON book(title)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_date_added ON book(date_added)", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_metadata_dirty ON book(id) WHERE metadata_dirty = 1", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_metadata_dirty_progress ON book(id) WHERE metadata_dirty_progress = 1", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_user_list_item_sync_status ON user_list_item(sync_status)", 0)
        driver.execute(null, "DROP INDEX IF EXISTS idx_listening_event_book_id", 0)
        driver.execute(null, "DROP INDEX IF EXISTS idx_book_progress_book_id", 0)
        driver.execute(null, "DROP INDEX IF EXISTS idx_book_content_path", 0)
      }
      // Both provenance columns start NULL on existing books.
      if (oldVersion <= 31 && newVersion > 31) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN combined_from_dirs_json TEXT", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN split_from_dir TEXT", 0)
      }
      // Step 32 seeds the export markers from the old dirty flags. A row with either flag at 1
      // gets export_seq 1 against exported_seq 0, so 1 > 0 marks it pending. Every other row sits
      // at 0 and 0 and is not pending.
      if (oldVersion <= 32 && newVersion > 32) {
        driver.execute(null, "ALTER TABLE book ADD COLUMN export_seq INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE book ADD COLUMN exported_seq INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "UPDATE book SET export_seq = 1 WHERE metadata_dirty = 1 OR metadata_dirty_progress = 1", 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_export_pending ON book(id) WHERE export_seq > exported_seq", 0)
      }
      // book_alias and its index use IF NOT EXISTS here, with the same definitions as in create.
      if (oldVersion <= 33 && newVersion > 33) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS book_alias (
            |    old_id INTEGER PRIMARY KEY NOT NULL,
            |    book_id INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_book_alias_book_id ON book_alias(book_id)", 0)
      }
      // Step 34 adds history_entry and its time index, bringing an upgraded database to version
      // 35, the value of Schema.version.
      if (oldVersion <= 34 && newVersion > 34) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS history_entry (
            |    server_key TEXT NOT NULL,
            |    kind TEXT NOT NULL,
            |    direction TEXT NOT NULL,
            |    remote_id INTEGER NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    subject TEXT,
            |    body TEXT NOT NULL,
            |    counterpart_id INTEGER,
            |    counterpart_name TEXT,
            |    book_id INTEGER,
            |    book_title TEXT,
            |    read_at INTEGER,
            |    reaction TEXT,
            |    reply TEXT,
            |    PRIMARY KEY (server_key, kind, direction, remote_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_history_entry_time ON history_entry(server_key, direction, created_at)", 0)
      }
      return QueryResult.Unit
    }

    // Upgrades from oldVersion to newVersion, running each AfterVersion callback at its point in
    // the sequence. A callback is kept only when oldVersion <= afterVersion < newVersion, and kept
    // callbacks run in ascending afterVersion order. Before each one, migrateInternal brings the
    // database to afterVersion + 1; a final call covers whatever steps remain. With oldVersion 20,
    // newVersion 35 and one callback at 25, steps 20 through 25 run, then the callback, then steps
    // 26 through 34.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version the database has reached so far, starting at the caller's oldVersion.
      var lastVersion = oldVersion
      // filter runs eagerly over the array before any callback runs, so lastVersion still equals
      // oldVersion here. A callback at 19 on a version-20 database is dropped, as is one at or
      // beyond newVersion.
      callbacks.filter {
        lastVersion <= it.afterVersion && it.afterVersion < newVersion
      }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The block runs once its step's schema change is in place. Two callbacks with the same
        // afterVersion both run: the second migrateInternal call has equal old and new versions,
        // so it executes no step.
        callback.block(driver)
        // Moving lastVersion to the version just reached makes the next migrateInternal call start
        // where this one stopped, so no step runs twice.
        lastVersion = callback.afterVersion + 1
      }
      // If no callback was kept, this single call runs every step from oldVersion. If the last
      // callback already reached newVersion, nothing remains and the call is skipped.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
