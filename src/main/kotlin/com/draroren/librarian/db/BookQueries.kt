/*
 * Holds the typed SQL for the book table and the tables tied to it, run through the SqlDriver that
 * TransacterImpl keeps. Each write binds its arguments by position, runs driver.execute, then
 * calls notifyQueries with the same integer key and the names of the tables it touched; that call
 * is what makes any Query listening on those names run again. Reads are Query objects whose SQL
 * column order must line up with a mapper that reads the cursor by index. Two counters on book
 * work as a pair: several writes raise export_seq, selectExportPendingBooks returns rows where it
 * is ahead of exported_seq, and markExported catches exported_seq up.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

// Write queries for books, their progress, bookmarks, history events, listening sessions and aliases,
// and the merge helpers that move rows from one book to another.
public class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sets only the progress flag and updated_at. export_seq is left unchanged, unlike in
   * updateProgressFields.
   */
  public fun markProgressDirty(id: Long): QueryResult<Long> = driver.execute(583695327, """UPDATE book SET metadata_dirty_progress = 1, updated_at = strftime('%s','now') WHERE id = ?""", 1) {
        // The only placeholder is the book id. An id with no row changes nothing, and book
        // listeners are still notified, because the notify block below runs whatever the result.
        bindLong(0, id)
      }.also {
        // Only queries listening on "book" are re-run. Each write here notifies just the table it
        // touches.
        notifyQueries(583695327) { emit ->
            emit("book")
          }
      }

  /**
   * Clears only the progress flag. metadata_dirty is a separate column and is not touched here.
   */
  public fun markProgressClean(id: Long): QueryResult<Long> = driver.execute(582848086, """UPDATE book SET metadata_dirty_progress = 0, updated_at = strftime('%s','now') WHERE id = ?""", 1) {
        // Clearing the flag here is what drops a row from the selectDirtyProgressBooks batches.
        // Setting updated_at as well moves the row in every query ordered by updated_at,
        // selectExportPendingBooks among them.
        bindLong(0, id)
      }.also {
        // The key matches the statement identifier above. The notification runs after execute has
        // returned, so a listener that re-reads the row sees the cleared flag.
        notifyQueries(582848086) { emit ->
          emit("book")
        }
      }

  /**
   * Besides the passed fields, this marks progress dirty and bumps export_seq by one (7 becomes 8)
   * in the same statement. updated_at comes from the database clock in seconds since the epoch,
   * not from an argument.
   */
  public fun updateProgressFields(
    position_ms: Long,
    current_chapter_index: Long?,
    is_finished: Long,
    status: String,
    last_played_at: Long?,
    id: Long,
  ): QueryResult<Long> = driver.execute(-182329592, """
      |UPDATE book
      |SET position_ms = ?, current_chapter_index = ?, is_finished = ?, status = ?, last_played_at = ?,
      |    metadata_dirty_progress = 1, export_seq = export_seq + 1, updated_at = strftime('%s','now')
      |WHERE id = ?
      """.trimMargin(), 6) {
        // Placeholders are bound in SET order: five values, then id last at index 5 for the WHERE
        // clause.
        bindLong(0, position_ms)
        // A null chapter index is bound as SQL NULL.
        bindLong(1, current_chapter_index)
        bindLong(2, is_finished)
        // status is stored as given. The library query compares it with 'Reading', 'Finished' and
        // 'NotStarted', and selectFinishedBookKeys compares it with 'Finished', so any other
        // spelling leaves the book out of those filters.
        bindString(3, status)
        // A null last_played_at binds SQL NULL and replaces any earlier value rather than keeping
        // it.
        bindLong(4, last_played_at)
        bindLong(5, id)
      }.also {
        // Because export_seq moves in the same statement, selectExportPendingBooks, which listens
        // on book, re-runs and can pick the row up.
        notifyQueries(-182329592) { emit ->
          emit("book")
        }
      }

  /**
   * Every column is bound explicitly, so created_at and updated_at come from the caller rather
   * than the database clock used by the smaller updates.
   */
  public fun insertBook(
    id: Long?,
    title: String,
    author: String?,
    author_id: Long?,
    narrator: String?,
    series: String?,
    series_id: Long?,
    series_number: String?,
    genres: String,
    description: String?,
    duration: Long?,
    rating: Double?,
    published_year: Long?,
    cover_url: String,
    download_url: String,
    file_size: Long?,
    local_cover_path: String?,
    date_added: String,
    is_downloaded: Long,
    content_path: String?,
    position_ms: Long,
    duration_ms: Long,
    is_finished: Long,
    playback_speed: Double?,
    current_chapter_index: Long?,
    chapters_json: String?,
    chapters_extracted_at: Long?,
    bookmarks_json: String?,
    notes_json: String?,
    characters_json: String?,
    listening_history_json: String?,
    last_played_at: Long?,
    audio_files_json: String?,
    status: String,
    api_id: Long?,
    is_match_dismissed: Long,
    last_scanned_at: Long?,
    downloaded_at: Long?,
    last_integrity_check_at: Long?,
    created_at: Long,
    updated_at: Long,
    metadata_dirty: Long,
    metadata_dirty_progress: Long,
    user_tags: String,
    equalizer_settings_json: String?,
    voice_boost: Long,
    backend_id: String?,
    source_remote_id: String?,
    is_queued: Long,
    is_wishlisted: Long,
    queue_position: Long?,
    is_read: Long,
    combined_from_dirs_json: String?,
    split_from_dir: String?,
  ): QueryResult<Long> = driver.execute(-1752400101, """
      |INSERT INTO book (
      |    id, title, author, author_id, narrator, series, series_id, series_number, genres, description,
      |    duration, rating, published_year, cover_url, download_url, file_size,
      |    local_cover_path, date_added, is_downloaded, content_path,
      |    position_ms, duration_ms, is_finished, playback_speed, current_chapter_index,
      |    chapters_json, chapters_extracted_at, bookmarks_json, notes_json, characters_json,
      |    listening_history_json, last_played_at, audio_files_json,
      |    status, api_id, is_match_dismissed, last_scanned_at, downloaded_at, last_integrity_check_at,
      |    created_at, updated_at,
      |    metadata_dirty, metadata_dirty_progress, user_tags,
      |    equalizer_settings_json, voice_boost, backend_id, source_remote_id,
      |    is_queued, is_wishlisted, queue_position, is_read,
      |    combined_from_dirs_json, split_from_dir
      |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 54) {
        // Bind indices are zero-based and must follow the column list above one for one. 54
        // columns need exactly 54 placeholders and 54 binds.
        bindLong(0, id)
        // title, genres, cover_url, download_url, date_added, status and user_tags take non-null
        // Kotlin strings, and bookRow reads those columns with !!, so a row written here reads
        // back without throwing on them.
        bindString(1, title)
        bindString(2, author)
        bindLong(3, author_id)
        bindString(4, narrator)
        bindString(5, series)
        bindLong(6, series_id)
        bindString(7, series_number)
        bindString(8, genres)
        bindString(9, description)
        // duration and duration_ms are separate columns, bound at 10 and 21. Neither is derived
        // from the other here, so the caller sets each one.
        bindLong(10, duration)
        bindDouble(11, rating)
        bindLong(12, published_year)
        bindString(13, cover_url)
        bindString(14, download_url)
        bindLong(15, file_size)
        bindString(16, local_cover_path)
        // date_added is text. selectRecentBooks orders by it with DESC, so that list follows
        // string order, and only a format that sorts like time keeps it newest first.
        bindString(17, date_added)
        bindLong(18, is_downloaded)
        bindString(19, content_path)
        bindLong(20, position_ms)
        bindLong(21, duration_ms)
        // is_finished is one of two finished signals. selectFinishedBookKeys counts a book as
        // finished when is_finished is 1 or status is 'Finished', so either one alone is enough.
        bindLong(22, is_finished)
        bindDouble(23, playback_speed)
        bindLong(24, current_chapter_index)
        bindString(25, chapters_json)
        bindLong(26, chapters_extracted_at)
        bindString(27, bookmarks_json)
        bindString(28, notes_json)
        bindString(29, characters_json)
        bindString(30, listening_history_json)
        bindLong(31, last_played_at)
        bindString(32, audio_files_json)
        bindString(33, status)
        bindLong(34, api_id)
        bindLong(35, is_match_dismissed)
        bindLong(36, last_scanned_at)
        bindLong(37, downloaded_at)
        bindLong(38, last_integrity_check_at)
        bindLong(39, created_at)
        bindLong(40, updated_at)
        // Both dirty flags come from the caller. export_seq and exported_seq are not in the column
        // list, so a new row takes whatever the table declares for them.
        bindLong(41, metadata_dirty)
        bindLong(42, metadata_dirty_progress)
        bindString(43, user_tags)
        bindString(44, equalizer_settings_json)
        bindLong(45, voice_boost)
        bindString(46, backend_id)
        bindString(47, source_remote_id)
        bindLong(48, is_queued)
        bindLong(49, is_wishlisted)
        // queue_position is nullable and binds SQL NULL when absent. It is set independently of
        // is_queued at index 48.
        bindLong(50, queue_position)
        bindLong(51, is_read)
        bindString(52, combined_from_dirs_json)
        bindString(53, split_from_dir)
      }.also {
        // Only book listeners are told. That covers every select here that reads book, including
        // the joined bookmark, session and history queries, which listen on book as well.
        notifyQueries(-1752400101) { emit ->
          emit("book")
        }
      }

  /**
   * Overwrites every column with the passed values, including position and both dirty flags. id is
   * bound last, at index 53, to match the WHERE clause.
   */
  public fun updateBook(
    title: String,
    author: String?,
    author_id: Long?,
    narrator: String?,
    series: String?,
    series_id: Long?,
    series_number: String?,
    genres: String,
    description: String?,
    duration: Long?,
    rating: Double?,
    published_year: Long?,
    cover_url: String,
    download_url: String,
    file_size: Long?,
    local_cover_path: String?,
    date_added: String,
    is_downloaded: Long,
    content_path: String?,
    position_ms: Long,
    duration_ms: Long,
    is_finished: Long,
    playback_speed: Double?,
    current_chapter_index: Long?,
    chapters_json: String?,
    chapters_extracted_at: Long?,
    bookmarks_json: String?,
    notes_json: String?,
    characters_json: String?,
    listening_history_json: String?,
    last_played_at: Long?,
    audio_files_json: String?,
    status: String,
    api_id: Long?,
    is_match_dismissed: Long,
    last_scanned_at: Long?,
    downloaded_at: Long?,
    last_integrity_check_at: Long?,
    created_at: Long,
    updated_at: Long,
    metadata_dirty: Long,
    metadata_dirty_progress: Long,
    user_tags: String,
    equalizer_settings_json: String?,
    voice_boost: Long,
    backend_id: String?,
    source_remote_id: String?,
    is_queued: Long,
    is_wishlisted: Long,
    queue_position: Long?,
    is_read: Long,
    combined_from_dirs_json: String?,
    split_from_dir: String?,
    id: Long,
  ): QueryResult<Long> = driver.execute(1280470315, """
      |UPDATE book SET
      |    title = ?,
      |    author = ?,
      |    author_id = ?,
      |    narrator = ?,
      |    series = ?,
      |    series_id = ?,
      |    series_number = ?,
      |    genres = ?,
      |    description = ?,
      |    duration = ?,
      |    rating = ?,
      |    published_year = ?,
      |    cover_url = ?,
      |    download_url = ?,
      |    file_size = ?,
      |    local_cover_path = ?,
      |    date_added = ?,
      |    is_downloaded = ?,
      |    content_path = ?,
      |    position_ms = ?,
      |    duration_ms = ?,
      |    is_finished = ?,
      |    playback_speed = ?,
      |    current_chapter_index = ?,
      |    chapters_json = ?,
      |    chapters_extracted_at = ?,
      |    bookmarks_json = ?,
      |    notes_json = ?,
      |    characters_json = ?,
      |    listening_history_json = ?,
      |    last_played_at = ?,
      |    audio_files_json = ?,
      |    status = ?,
      |    api_id = ?,
      |    is_match_dismissed = ?,
      |    last_scanned_at = ?,
      |    downloaded_at = ?,
      |    last_integrity_check_at = ?,
      |    created_at = ?,
      |    updated_at = ?,
      |    metadata_dirty = ?,
      |    metadata_dirty_progress = ?,
      |    user_tags = ?,
      |    equalizer_settings_json = ?,
      |    voice_boost = ?,
      |    backend_id = ?,
      |    source_remote_id = ?,
      |    is_queued = ?,
      |    is_wishlisted = ?,
      |    queue_position = ?,
      |    is_read = ?,
      |    combined_from_dirs_json = ?,
      |    split_from_dir = ?
      |WHERE id = ?
      """.trimMargin(), 54) {
        // Indexes sit one lower than in insertBook because id moves from first to last. For
        // example, title is 1 there and 0 here, and position_ms is 20 there and 19 here.
        bindString(0, title)
        bindString(1, author)
        bindLong(2, author_id)
        bindString(3, narrator)
        bindString(4, series)
        bindLong(5, series_id)
        bindString(6, series_number)
        bindString(7, genres)
        bindString(8, description)
        bindLong(9, duration)
        bindDouble(10, rating)
        bindLong(11, published_year)
        bindString(12, cover_url)
        bindString(13, download_url)
        bindLong(14, file_size)
        bindString(15, local_cover_path)
        bindString(16, date_added)
        bindLong(17, is_downloaded)
        bindString(18, content_path)
        // position_ms is overwritten as passed. Unlike updateProgressFields, this statement does
        // not raise export_seq, which stays as stored, and it does not force
        // metadata_dirty_progress to 1; that flag takes the argument.
        bindLong(19, position_ms)
        bindLong(20, duration_ms)
        bindLong(21, is_finished)
        bindDouble(22, playback_speed)
        bindLong(23, current_chapter_index)
        bindString(24, chapters_json)
        bindLong(25, chapters_extracted_at)
        bindString(26, bookmarks_json)
        bindString(27, notes_json)
        bindString(28, characters_json)
        bindString(29, listening_history_json)
        bindLong(30, last_played_at)
        bindString(31, audio_files_json)
        bindString(32, status)
        bindLong(33, api_id)
        bindLong(34, is_match_dismissed)
        bindLong(35, last_scanned_at)
        bindLong(36, downloaded_at)
        bindLong(37, last_integrity_check_at)
        bindLong(38, created_at)
        // updated_at is taken from the argument here, not from strftime.
        bindLong(39, updated_at)
        // Both dirty flags are written from the arguments, so passing 0 clears a flag that
        // markProgressDirty or updateProgressFields had set.
        bindLong(40, metadata_dirty)
        bindLong(41, metadata_dirty_progress)
        bindString(42, user_tags)
        bindString(43, equalizer_settings_json)
        bindLong(44, voice_boost)
        bindString(45, backend_id)
        bindString(46, source_remote_id)
        bindLong(47, is_queued)
        bindLong(48, is_wishlisted)
        bindLong(49, queue_position)
        bindLong(50, is_read)
        bindString(51, combined_from_dirs_json)
        bindString(52, split_from_dir)
        bindLong(53, id)
      }.also {
        notifyQueries(1280470315) { emit ->
          emit("book")
        }
      }

  /**
   * A null content_path stores NULL. updated_at is set from the database clock.
   */
  public fun updateBookDownloaded(
    is_downloaded: Long,
    content_path: String?,
    id: Long,
  ): QueryResult<Long> = driver.execute(-525016398, """UPDATE book SET is_downloaded = ?, content_path = ?, updated_at = strftime('%s', 'now') WHERE id = ?""", 3) {
        // selectDownloadedBooks and selectDownloadedContentPaths need is_downloaded = 1 and a
        // non-null content_path. Setting is_downloaded to 1 with a null path keeps the book out of
        // both.
        bindLong(0, is_downloaded)
        bindString(1, content_path)
        bindLong(2, id)
      }.also {
        notifyQueries(-525016398) { emit ->
          emit("book")
        }
      }

  /**
   * Null arguments store NULL in the matching id columns.
   */
  public fun updateBookApiIds(
    api_id: Long?,
    author_id: Long?,
    series_id: Long?,
    id: Long,
  ): QueryResult<Long> = driver.execute(-1510030519, """UPDATE book SET api_id = ?, author_id = ?, series_id = ?, updated_at = strftime('%s', 'now') WHERE id = ?""", 4) {
        // api_id is read back by selectFinishedBookKeys. All three ids are written on every call,
        // so there is no way here to leave one unchanged while setting the others.
        bindLong(0, api_id)
        bindLong(1, author_id)
        bindLong(2, series_id)
        bindLong(3, id)
      }.also {
        notifyQueries(-1510030519) { emit ->
          emit("book")
        }
      }

  /**
   * Only "book" listeners are notified. Queries over bookmarks, sessions or other tables that
   * refer to this id are not re-run by this call.
   */
  public fun deleteBook(id: Long): QueryResult<Long> = driver.execute(-953976563, """DELETE FROM book WHERE id = ?""", 1) {
        // Only the book row is named. For a merge, the move helpers, deleteListItemsForBook and
        // deleteDailyStatsForBook deal with the losing id's child rows in their own statements.
        bindLong(0, id)
      }.also {
        notifyQueries(-953976563) { emit ->
          emit("book")
        }
      }

  /**
   * OR REPLACE deletes a conflicting row and inserts the new one. The whole progress row is
   * overwritten, never merged column by column.
   */
  public fun insertOrUpdateBookProgress(
    book_id: Long?,
    position_ms: Long,
    duration_ms: Long,
    last_updated: Long,
    is_finished: Long,
    current_chapter: Long?,
    total_chapters: Long?,
  ): QueryResult<Long> = driver.execute(1647765268, """
      |INSERT OR REPLACE INTO book_progress (
      |    book_id, position_ms, duration_ms, last_updated, is_finished, current_chapter, total_chapters
      |) VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 7) {
        // book_id is nullable and binds SQL NULL. selectBookProgress looks rows up with book_id =
        // ?, which never matches NULL, so a row stored that way cannot be found by it.
        bindLong(0, book_id)
        bindLong(1, position_ms)
        bindLong(2, duration_ms)
        bindLong(3, last_updated)
        bindLong(4, is_finished)
        bindLong(5, current_chapter)
        bindLong(6, total_chapters)
      }.also {
        // Only book_progress is notified, matching the listener of SelectBookProgressQuery.
        // updateProgressFields writes book, not book_progress, so it does not re-run that query.
        notifyQueries(1647765268) { emit ->
          emit("book_progress")
        }
      }

  /**
   * id and created_at are not in the column list, so they come from the table. selectAllBookmarks
   * orders by that created_at, oldest first.
   */
  public fun insertBookmark(
    book_id: Long,
    position_ms: Long,
    title: String,
    note: String?,
    is_auto: Long,
    chapter_number: Long?,
    chapter_title: String?,
  ): QueryResult<Long> = driver.execute(-253460376, """
      |INSERT INTO bookmark (book_id, position_ms, title, note, is_auto, chapter_number, chapter_title)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 7) {
        bindLong(0, book_id)
        bindLong(1, position_ms)
        bindString(2, title)
        bindString(3, note)
        bindLong(4, is_auto)
        bindLong(5, chapter_number)
        bindString(6, chapter_title)
      }.also {
        // selectAllBookmarks and the deprecated per-book bookmark query both listen on bookmark,
        // so either re-runs after this insert.
        notifyQueries(-253460376) { emit ->
          emit("bookmark")
        }
      }

  /**
   * The id is the bookmark's own id, not a book id. An unknown id deletes nothing.
   */
  public fun deleteBookmark(id: Long): QueryResult<Long> = driver.execute(665399642, """DELETE FROM bookmark WHERE id = ?""", 1) {
        bindLong(0, id)
      }.also {
        notifyQueries(665399642) { emit ->
          emit("bookmark")
        }
      }

  /**
   * The two durations have different readers. selectRecentListeningSessions keeps sessions whose
   * adjusted_duration is at least 60000, while selectTodayListeningTime and
   * selectThisMonthListeningTime add up actual_duration. A session with actual 90000 and adjusted
   * 45000 counts toward today's total but is left out of the recent list.
   */
  public fun insertListeningSession(
    book_id: Long,
    start_time: Long,
    end_time: Long,
    playback_speed: Double,
    actual_duration: Long,
    adjusted_duration: Long,
    book_title: String?,
    book_author: String?,
  ): QueryResult<Long> = driver.execute(-63141235, """
      |INSERT INTO listening_session (book_id, start_time, end_time, playback_speed, actual_duration, adjusted_duration, book_title, book_author)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 8) {
        bindLong(0, book_id)
        bindLong(1, start_time)
        bindLong(2, end_time)
        // playback_speed is a non-null Double here, unlike the nullable speed column on book.
        bindDouble(3, playback_speed)
        bindLong(4, actual_duration)
        bindLong(5, adjusted_duration)
        // Title and author are stored with the session itself. selectRecentListeningSessions falls
        // back to them through COALESCE when the book row is gone or its own values are null.
        bindString(6, book_title)
        bindString(7, book_author)
      }.also {
        notifyQueries(-63141235) { emit ->
          emit("listening_session")
        }
      }

  /**
   * id is a caller-supplied string, not generated here. metadata is a non-null string, stored and
   * read back as-is by the history queries.
   */
  public fun insertHistoryEvent(
    id: String,
    book_id: Long,
    timestamp: Long,
    position_ms: Long,
    event_type: String,
    metadata: String,
  ): QueryResult<Long> = driver.execute(97995928, """
      |INSERT INTO history_event (id, book_id, timestamp, position_ms, event_type, metadata)
      |VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), 6) {
        bindString(0, id)
        bindLong(1, book_id)
        // timestamp is what selectHistoryEventsByBookId and selectAllHistoryEvents sort on, newest
        // first, and what deleteHistoryEventsByBookIdInRange compares against its bounds.
        bindLong(2, timestamp)
        bindLong(3, position_ms)
        bindString(4, event_type)
        bindString(5, metadata)
      }.also {
        notifyQueries(97995928) { emit ->
          emit("history_event")
        }
      }

  /**
   * Deletes by the event's string id. An unknown id removes nothing.
   */
  public fun deleteHistoryEventById(id: String): QueryResult<Long> = driver.execute(-510349444, """DELETE FROM history_event WHERE id = ?""", 1) {
        bindString(0, id)
      }.also {
        notifyQueries(-510349444) { emit ->
          emit("history_event")
        }
      }

  /**
   * BETWEEN includes both ends. With bounds 100 and 200, events at exactly 100 and 200 are deleted
   * too. If the first bound is larger than the second, nothing is deleted.
   */
  public fun deleteHistoryEventsByBookIdInRange(
    book_id: Long,
    timestamp: Long,
    timestamp_: Long,
  ): QueryResult<Long> = driver.execute(2027739412, """
      |DELETE FROM history_event
      |WHERE book_id = ? AND timestamp BETWEEN ? AND ?
      """.trimMargin(), 3) {
        // Bound as book_id, then the lower bound, then the upper bound, matching the order of the
        // placeholders in the WHERE clause.
        bindLong(0, book_id)
        bindLong(1, timestamp)
        bindLong(2, timestamp_)
      }.also {
        notifyQueries(2027739412) { emit ->
          emit("history_event")
        }
      }

  /**
   * OR REPLACE deletes a row that conflicts on a unique key and inserts this one. Inserting the
   * same alias again points it at the new book_id instead of failing.
   */
  public fun insertBookAlias(old_id: Long?, book_id: Long): QueryResult<Long> = driver.execute(692346869, """INSERT OR REPLACE INTO book_alias (old_id, book_id) VALUES (?, ?)""", 2) {
        // old_id is nullable and binds NULL. selectBookAliasTarget matches old_id with =, so an
        // alias stored with a NULL old_id is never returned by it.
        bindLong(0, old_id)
        bindLong(1, book_id)
      }.also {
        notifyQueries(692346869) { emit ->
          emit("book_alias")
        }
      }

  /**
   * Each move helper is a separate statement. Only running them inside a transaction from
   * TransacterImpl makes a merge all-or-nothing.
   */
  public fun repointBookAliases(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-2006979279, """UPDATE book_alias SET book_id = ? WHERE book_id = ?""", 2) {
        // survivorId fills SET and loserId fills WHERE, so swapping the arguments moves aliases
        // the other way. With survivorId 7 and loserId 3, every alias that pointed at 3 points at
        // 7 afterwards, so a lookup of an old id reaches book 7 in one step.
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-2006979279) { emit ->
          emit("book_alias")
        }
      }

  /**
   * Plain UPDATE: if any moved row breaks a constraint, the statement aborts and no bookmark is
   * moved. The same holds for sessions, history events and listening events.
   */
  public fun moveBookmarks(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-663579469, """UPDATE bookmark SET book_id = ? WHERE book_id = ?""", 2) {
        // Same argument order as every move helper: survivor first for SET, loser second for
        // WHERE. Bookmark ids stay as they are; only book_id changes.
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-663579469) { emit ->
          emit("bookmark")
        }
      }

  /**
   * Sessions keep their stored book_title and book_author from before the move. The
   * recent-sessions list shows the survivor's title through its COALESCE whenever that book row
   * has one.
   */
  public fun moveListeningSessions(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-1391614162, """UPDATE listening_session SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-1391614162) { emit ->
          emit("listening_session")
        }
      }

  /**
   * History events move with their timestamps unchanged, so when read back they fall into the
   * survivor's history in time order.
   */
  public fun moveHistoryEvents(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(306002563, """UPDATE history_event SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(306002563) { emit ->
          emit("history_event")
        }
      }

  /**
   * OR IGNORE skips any note whose move would break a uniqueness constraint. Such rows keep
   * loserId and stay with the losing book, and the rest are still moved.
   */
  public fun moveBookNotes(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-691789810, """UPDATE OR IGNORE book_note SET book_id = ? WHERE book_id = ?""", 2) {
        // Any note that OR IGNORE leaves on loserId is still there after this returns; nothing in
        // this helper deletes it.
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-691789810) { emit ->
          emit("book_note")
        }
      }

  /**
   * The only move helper with nullable ids. A null survivorId binds NULL in SET, which leaves the
   * moved characters with no book.
   */
  public fun moveBookCharacters(survivorId: Long?, loserId: Long?): QueryResult<Long> {
    // A null id can only be matched with IS, so the statement text depends on the argument
    // and is executed without a cached identifier.
    val query = when(loserId) {
      // For example, survivorId 5 with loserId null moves every character whose book_id is NULL to
      // book 5, while loserId 3 moves those of book 3.
      null -> "UPDATE OR IGNORE book_character SET book_id = ? WHERE book_id IS ?"
      else -> "UPDATE OR IGNORE book_character SET book_id = ? WHERE book_id = ?"
    }
    // Without a statement identifier the driver caches no prepared statement, so either query text
    // can run. A null survivorId binds NULL.
    return driver.execute(null, query, 2) {
          bindLong(0, survivorId)
          bindLong(1, loserId)
        }.also {
          // Listeners are notified under one fixed key, whichever statement text ran.
          notifyQueries(-895901379) { emit ->
            emit("book_character")
          }
        }
  }

  /**
   * Plain UPDATE on listening_event. Each event keeps its own id and timestamp; only book_id
   * changes.
   */
  public fun moveListeningEvents(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(1280059370, """UPDATE listening_event SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(1280059370) { emit ->
          emit("listening_event")
        }
      }

  /**
   * Same OR IGNORE rule as moveBookNotes. An item whose move would break a uniqueness constraint
   * stays on loserId, and the update does not fail.
   */
  public fun moveListItems(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(349801592, """UPDATE OR IGNORE user_list_item SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(349801592) { emit ->
          emit("user_list_item")
        }
      }

  /**
   * Deletes rather than moves. This also removes items that moveListItems left on the losing book.
   */
  public fun deleteListItemsForBook(book_id: Long): QueryResult<Long> = driver.execute(-464562348, """DELETE FROM user_list_item WHERE book_id = ?""", 1) {
        // Every list item with this book_id is removed. For a book on no list, it removes nothing.
        bindLong(0, book_id)
      }.also {
        notifyQueries(-464562348) { emit ->
          emit("user_list_item")
        }
      }

  /**
   * Daily stats rows are deleted, not moved, so per-day figures kept for this book_id do not carry
   * over to another book.
   */
  public fun deleteDailyStatsForBook(book_id: Long): QueryResult<Long> = driver.execute(-565669176, """DELETE FROM daily_listening_stats WHERE book_id = ?""", 1) {
        bindLong(0, book_id)
      }.also {
        notifyQueries(-565669176) { emit ->
          emit("daily_listening_stats")
        }
      }

  /**
   * Writes the playback and user state columns of one row, selected by id. Values are bound by
   * position, so argument order must follow the column order in the SQL, with id last for the
   * WHERE clause. historyJson fills listening_history_json and equalizerJson fills
   * equalizer_settings_json.
   */
  public fun updateMergedBookState(
    contentPath: String?,
    positionMs: Long,
    currentChapterIndex: Long?,
    isFinished: Long,
    status: String,
    lastPlayedAt: Long?,
    playbackSpeed: Double?,
    bookmarksJson: String?,
    notesJson: String?,
    charactersJson: String?,
    historyJson: String?,
    userTags: String,
    isQueued: Long,
    isWishlisted: Long,
    isRead: Long,
    equalizerJson: String?,
    voiceBoost: Long,
    id: Long,
  ): QueryResult<Long> {
    // The final argument, 18, is the number of placeholders: seventeen SET values plus id. Adding
    // or removing a column means changing this count, the SQL and the binder together. The same
    // integer key is passed to notifyQueries below, so the two must stay equal. export_seq goes up
    // by 1 on every matching row, even when every value written equals the stored one. For
    // example, a row at 4 reads 5 after one call and 6 after two. If no row has this id, nothing
    // changes.
    val result = driver.execute(-342343206,
        """
        |UPDATE book SET
        |    content_path = ?,
        |    position_ms = ?, current_chapter_index = ?, is_finished = ?,
        |    status = ?, last_played_at = ?, playback_speed = ?,
        |    bookmarks_json = ?, notes_json = ?, characters_json = ?,
        |    listening_history_json = ?, user_tags = ?,
        |    is_queued = ?, is_wishlisted = ?, is_read = ?,
        |    equalizer_settings_json = ?, voice_boost = ?,
        |    export_seq = export_seq + 1
        |WHERE id = ?
        """.trimMargin(), 18) {
      // The binder receives the statement (this) and must bind parameters in placeholder order, so
      // it takes the arguments in the same order as the function.
      bindMergedBookState(contentPath, positionMs, currentChapterIndex, isFinished,
          status, lastPlayedAt, playbackSpeed, bookmarksJson, notesJson, charactersJson,
          historyJson, userTags, isQueued, isWishlisted, isRead, equalizerJson, voiceBoost, id)
    }
    // Runs after execute, so listeners that re-run their queries see the new values. It is called
    // even when the id matched no row.
    notifyQueries(-342343206) { emit ->
      emitMergedBookStateTables(emit)
    }
    // The driver's result from execute is returned unchanged.
    return result
  }
  /**
   * id is bound last, after all seventeen state values. Flags such as isFinished, isQueued,
   * isWishlisted and isRead are passed as Long because SQLite has no boolean type. Nullable values
   * bind SQL NULL when null.
   */
  private fun SqlPreparedStatement.bindMergedBookState(
    contentPath: String?,
    positionMs: Long,
    currentChapterIndex: Long?,
    isFinished: Long,
    status: String?,
    lastPlayedAt: Long?,
    playbackSpeed: Double?,
    bookmarksJson: String?,
    notesJson: String?,
    charactersJson: String?,
    historyJson: String?,
    userTags: String?,
    isQueued: Long,
    isWishlisted: Long,
    isRead: Long,
    equalizerJson: String?,
    voiceBoost: Long,
    id: Long,
  ): Unit {
    // A running counter instead of fixed numbers. Each bind takes the next index, so a new
    // column's bind goes at the same place as its placeholder in the SET list, and later indexes
    // shift on their own.
    var index = 0
    bindString(index++, contentPath)
    bindLong(index++, positionMs)
    bindLong(index++, currentChapterIndex)
    bindLong(index++, isFinished)
    bindString(index++, status)
    bindLong(index++, lastPlayedAt)
    // playbackSpeed is the only Double here. bindDouble with null binds SQL NULL.
    bindDouble(index++, playbackSpeed)
    bindString(index++, bookmarksJson)
    bindString(index++, notesJson)
    bindString(index++, charactersJson)
    bindString(index++, historyJson)
    // userTags is nullable in this binder, though its one caller here passes a non-null String.
    bindString(index++, userTags)
    bindLong(index++, isQueued)
    bindLong(index++, isWishlisted)
    bindLong(index++, isRead)
    bindString(index++, equalizerJson)
    bindLong(index++, voiceBoost)
    // id is the eighteenth bind, index 17, the placeholder after WHERE.
    bindLong(index++, id)
  }

  /**
   * Notifies "book" listeners, so the book select queries in this class re-run after this update.
   */
  private fun emitMergedBookStateTables(emit: (String) -> Unit): Unit {
    // Listeners on bookmark, book_note or other child tables are not told. Only queries registered
    // on book re-run.
    emit("book")
  }

  /**
   * Keeps the id, so a re-run triggered by a book notification binds the same value again.
   */
  private inner class SelectBookByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Observers re-run this query whenever a mutation notifies the "book" table, as
     * updateMergedBookState does.
     */
    public override fun addListener(listener: Query.Listener): Unit {
      // Any write that notifies book re-runs this lookup, even a write to a different row.
      driver.addListener("book", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("book", listener = listener)
    }

    /**
     * The fixed identifier lets the driver cache this prepared statement. Its only parameter, at
     * index 0, is the book id.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-625555248, "SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book WHERE id = ?", mapper, 1) {
      bindLong(0, id)
    }

    /**
     * The label names the source file and query for logging. It has no effect on execution.
     */
    public override fun toString(): String = "Book.sq:selectBookById"
  }

  /**
   * content_path stays nullable because the SQL switches between IS and = on it at every execute.
   */
  private inner class SelectBookByContentPathQuery<out T : Any>(
    public val content_path: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("book", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("book", listener = listener)
    }

    /**
     * A null path switches the operator to IS, because "content_path = NULL" never matches a row
     * in SQL. The SQL text differs between the two forms, so no identifier is passed and the
     * driver does not reuse one cached statement for both. LIMIT 1 returns a single row even if
     * several books share a path.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, "SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book WHERE content_path ${ if (content_path == null) "IS" else "=" } ? LIMIT 1", mapper, 1) {
      // A null path binds SQL NULL, which the IS form matches against rows with no path. An empty
      // string takes the = form and matches only rows whose path is exactly empty.
      bindString(0, content_path)
    }

    public override fun toString(): String = "Book.sq:selectBookByContentPath"
  }

  /**
   * Holds the id collection itself, so its size at execute time sets the placeholder count.
   */
  private inner class SelectBooksByIdsQuery<out T : Any>(
    public val id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("book", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("book", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per id, so three ids give "(?, ?, ?)". The SQL text
      // varies with the collection size, so it runs with a null identifier rather than one cached
      // statement.
      val idIndexes = createArguments(count = id.size)
      // IN matches each row at most once, so duplicate ids still give one row each. There is no
      // ORDER BY, so rows do not come back in the collection's order, and callers that need that
      // order must sort.
      return driver.executeQuery(null, "SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book WHERE id IN $idIndexes", mapper, id.size) {
        // Placeholders are bound at indexes 0 to size - 1 in the collection's iteration order. The
        // parameter count passed to the driver is id.size to match.
        id.forEachIndexed { index, id_ ->
          bindLong(index, id_)
        }
      }
    }

    public override fun toString(): String = "Book.sq:selectBooksByIds"
  }

  /**
   * One page of the downloaded library, filtered by status, tag and search words and then sorted.
   * The sort and sort_direction values are compared against fixed literals, so any other value
   * leaves only the title and id order.
   */
  private inner class SelectLibraryBooksQuery<out T : Any>(
    public val search_query: String?,
    public val show_all: Boolean,
    public val show_reading: Boolean,
    public val show_finished: Boolean,
    public val show_not_started: Boolean,
    public val tag_filter: String,
    public val sort: String,
    public val sort_direction: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the "book" table lets observers re-run this query whenever that table is
     * changed.
     */
    override fun addListener(listener: Listener) {
      // Listening on book alone is enough, because every column the filter and sort read is a book
      // column. The AUTHOR sort chains author, then series, then series_number cast to REAL, so
      // '2' sorts before '10'. The SERIES sort first compares a has-no-series test, 0 before 1,
      // putting books without a series last when ascending and first when descending. PROGRESS
      // divides position_ms by MAX(duration_ms, 1), so 30000 of 60000 gives 0.5 and a zero
      // duration cannot divide by zero. DOWNLOAD_DATE counts a null downloaded_at as 0.
      driver.addListener("book", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book", listener = listener)
    }

    /**
     * Search text is split on spaces by the recursive CTE. The appended space lets the last word
     * end like the others, and the seed row's empty term is skipped. For example, "ring tolkien"
     * yields the terms "ring" and "tolkien", and a book is kept only if every term appears in its
     * title, author or series, ignoring case. A null or blank search yields no terms, so nothing
     * is filtered out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -2055937372,
      sql = """
          |WITH RECURSIVE search_terms(term, remainder) AS (
          |    SELECT '', trim(?) || ' '
          |    UNION ALL
          |    SELECT
          |        trim(substr(remainder, 1, instr(remainder, ' ') - 1)),
          |        ltrim(substr(remainder, instr(remainder, ' ') + 1))
          |    FROM search_terms
          |    WHERE remainder <> ''
          |)
          |SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir
          |FROM book
          |WHERE is_downloaded = 1
          |    AND content_path IS NOT NULL
          |    AND content_path <> ''
          |    AND (
          |        ?
          |        OR (? AND status = 'Reading')
          |        OR (? AND status = 'Finished')
          |        OR (? AND status = 'NotStarted')
          |        OR (
          |            ? <> ''
          |            AND instr(lower(user_tags), lower(?)) > 0
          |        )
          |    )
          |    AND NOT EXISTS (
          |        SELECT 1
          |        FROM search_terms
          |        WHERE term <> ''
          |            AND lower(title) NOT LIKE '%' || lower(term) || '%'
          |            AND lower(COALESCE(author, '')) NOT LIKE '%' || lower(term) || '%'
          |            AND lower(COALESCE(series, '')) NOT LIKE '%' || lower(term) || '%'
          |    )
          |ORDER BY
          |    CASE WHEN ? = 'TITLE' AND ? = 'ASCENDING' THEN lower(title) END ASC,
          |    CASE WHEN ? = 'TITLE' AND ? = 'DESCENDING' THEN lower(title) END DESC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'ASCENDING' THEN lower(COALESCE(author, '')) END ASC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'DESCENDING' THEN lower(COALESCE(author, '')) END DESC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'ASCENDING' THEN lower(COALESCE(series, '')) END ASC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'DESCENDING' THEN lower(COALESCE(series, '')) END DESC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'ASCENDING' THEN CAST(series_number AS REAL) END ASC,
          |    CASE WHEN ? = 'AUTHOR' AND ? = 'DESCENDING' THEN CAST(series_number AS REAL) END DESC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'ASCENDING' THEN series IS NULL OR trim(series) = '' END ASC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'DESCENDING' THEN series IS NULL OR trim(series) = '' END DESC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'ASCENDING' THEN lower(COALESCE(series, '')) END ASC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'DESCENDING' THEN lower(COALESCE(series, '')) END DESC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'ASCENDING' THEN CAST(series_number AS REAL) END ASC,
          |    CASE WHEN ? = 'SERIES' AND ? = 'DESCENDING' THEN CAST(series_number AS REAL) END DESC,
          |    CASE WHEN ? = 'DOWNLOAD_DATE' AND ? = 'ASCENDING' THEN COALESCE(downloaded_at, 0) END ASC,
          |    CASE WHEN ? = 'DOWNLOAD_DATE' AND ? = 'DESCENDING' THEN COALESCE(downloaded_at, 0) END DESC,
          |    CASE WHEN ? = 'PROGRESS' AND ? = 'ASCENDING' THEN CAST(position_ms AS REAL) / MAX(duration_ms, 1) END ASC,
          |    CASE WHEN ? = 'PROGRESS' AND ? = 'DESCENDING' THEN CAST(position_ms AS REAL) / MAX(duration_ms, 1) END DESC,
          |    lower(title) ASC,
          |    id ASC
          |LIMIT ? OFFSET ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 45,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, search_query)
        bindBoolean(parameterIndex++, show_all)
        bindBoolean(parameterIndex++, show_reading)
        bindBoolean(parameterIndex++, show_finished)
        bindBoolean(parameterIndex++, show_not_started)
        bindString(parameterIndex++, tag_filter)
        bindString(parameterIndex++, tag_filter)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindString(parameterIndex++, sort)
        bindString(parameterIndex++, sort_direction)
        bindLong(parameterIndex++, limit)
        bindLong(parameterIndex, offset)
      },
    )

    /**
     * This label identifies the query when it is printed or logged.
     */
    override fun toString(): String = "Book.sq:selectLibraryBooks"
  }

  /**
   * Holds the row limit, bound to LIMIT at each run.
   */
  private inner class SelectRecentBooksQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book", listener = listener)
    }

    /**
     * The newest by date_added come first, and value caps the row count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1819361914,
      sql = """
          |SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book ORDER BY date_added DESC LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = { bindLong(0, value) },
    )

    override fun toString(): String = "Book.sq:selectRecentBooks"
  }

  /**
   * Returns only id and export_seq. The seq read here can be passed back to markExported as the
   * new exported_seq, which marks exactly that version as handled.
   */
  private inner class SelectExportPendingBooksQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * updateProgressFields, updateMergedBookState, markExportDirty and markExported all change a
     * seq column and notify book, so each of them re-runs this batch.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("book", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book", listener = listener)
    }

    /**
     * A book is pending when export_seq has moved past exported_seq. The least recently updated
     * are returned first, at most value rows per batch.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -380693156,
      sql = """
          |SELECT id, export_seq FROM book WHERE export_seq > exported_seq ORDER BY updated_at ASC LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = { bindLong(0, value) },
    )

    override fun toString(): String = "Book.sq:selectExportPendingBooks"
  }

  /**
   * Returns full book rows read with bookRow, so the caller has the progress columns of each dirty
   * row at hand.
   */
  private inner class SelectDirtyProgressBooksQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * markProgressDirty, markProgressClean, updateProgressFields and updateBook can all change
     * metadata_dirty_progress, and each notifies book, so the batch is read again after each.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("book", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book", listener = listener)
    }

    /**
     * Only rows flagged with metadata_dirty_progress = 1 are returned, oldest updated first,
     * capped at value rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1402020352,
      sql = """
          |SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book WHERE metadata_dirty_progress = 1 ORDER BY updated_at ASC LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = { bindLong(0, value) },
    )

    override fun toString(): String = "Book.sq:selectDirtyProgressBooks"
  }

  /**
   * Each argument is matched as a substring of one column, in order: title, author, then series.
   * The same text is usually passed three times. An empty string matches every row whose column is
   * not null, and any '%' or '_' in the text acts as a LIKE wildcard.
   */
  public fun searchBooks(
    title: String,
    author: String,
    series: String,
  ): Query<Book> = SearchBooksQuery(title, author, series) { cursor -> bookRow(cursor) }

  /**
   * is_finished stays a raw Long here, unlike the Boolean on Book. Callers compare it themselves.
   * The query returns no row when no progress exists for the id.
   */
  public fun selectBookProgress(book_id: Long): Query<Book_progress> = SelectBookProgressQuery(book_id) { cursor ->
    Book_progress(
      book_id = cursor.getLong(0)!!,
      position_ms = cursor.getLong(1)!!,
      duration_ms = cursor.getLong(2)!!,
      last_updated = cursor.getLong(3)!!,
      is_finished = cursor.getLong(4)!!,
      current_chapter = cursor.getLong(5),
      total_chapters = cursor.getLong(6)
    )
  }

  /**
   * The mapper reads the nine bookmark columns in SELECT order. This returns one book's bookmarks
   * sorted by position_ms, while selectAllBookmarks returns every bookmark sorted by created_at,
   * with the book title added.
   */
  @Deprecated("N+1 pattern. Use selectAllBookmarks for batch queries.")
  public fun selectBookmarksByBookId(book_id: Long): Query<Bookmark> = SelectBookmarksByBookIdQuery(book_id) { cursor ->
    Bookmark(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      position_ms = cursor.getLong(2)!!,
      title = cursor.getString(3)!!,
      note = cursor.getString(4),
      is_auto = cursor.getLong(5)!!,
      created_at = cursor.getLong(6)!!,
      chapter_number = cursor.getLong(7),
      chapter_title = cursor.getString(8)
    )
  }

  /**
   * Returns one book's sessions, newest start_time first, mapped from nine columns in SELECT
   * order.
   */
  @Deprecated("N+1 pattern. Use selectAllListeningSessions for batch queries.")
  public fun selectListeningSessionsByBookId(book_id: Long): Query<Listening_session> = SelectListeningSessionsByBookIdQuery(book_id) { cursor ->
    Listening_session(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      start_time = cursor.getLong(2)!!,
      end_time = cursor.getLong(3)!!,
      playback_speed = cursor.getDouble(4)!!,
      actual_duration = cursor.getLong(5)!!,
      adjusted_duration = cursor.getLong(6)!!,
      book_title = cursor.getString(7),
      book_author = cursor.getString(8)
    )
  }

  /**
   * Only sessions with adjusted_duration of at least 60000 are returned, newest first. The
   * argument caps the row count, and SQLite treats a negative LIMIT as no limit.
   */
  public fun selectRecentListeningSessions(value: Long): Query<SelectRecentListeningSessions> = SelectRecentListeningSessionsQuery(value) { cursor ->
    SelectRecentListeningSessions(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      start_time = cursor.getLong(2)!!,
      end_time = cursor.getLong(3)!!,
      playback_speed = cursor.getDouble(4)!!,
      actual_duration = cursor.getLong(5)!!,
      adjusted_duration = cursor.getLong(6)!!,
      book_title = cursor.getString(7),
      book_author = cursor.getString(8),
      title = cursor.getString(9),
      author = cursor.getString(10)
    )
  }

  /**
   * The second argument is the LIMIT, bound after book_id in the order the placeholders appear.
   */
  public fun selectHistoryEventsByBookId(
    book_id: Long,
    value: Long,
  ): Query<History_event> = SelectHistoryEventsByBookIdQuery(book_id, value) { cursor ->
    History_event(
      id = cursor.getString(0)!!,
      book_id = cursor.getLong(1)!!,
      timestamp = cursor.getLong(2)!!,
      position_ms = cursor.getLong(3)!!,
      event_type = cursor.getString(4)!!,
      metadata = cursor.getString(5)!!
    )
  }

  /**
   * Uses an inner JOIN, so events whose book row no longer exists are dropped. This differs from
   * the recent-sessions query, which keeps them.
   */
  public fun selectAllHistoryEvents(value: Long): Query<SelectAllHistoryEvents> = SelectAllHistoryEventsQuery(value) { cursor ->
    SelectAllHistoryEvents(
      id = cursor.getString(0)!!,
      book_id = cursor.getLong(1)!!,
      timestamp = cursor.getLong(2)!!,
      position_ms = cursor.getLong(3)!!,
      event_type = cursor.getString(4)!!,
      metadata = cursor.getString(5)!!,
      title = cursor.getString(6)!!,
      author = cursor.getString(7)
    )
  }

  /**
   * Yields no row when old_id has no alias. The result is a single book_id, so callers take at
   * most one.
   */
  public fun selectBookAliasTarget(old_id: Long): Query<Long> = SelectBookAliasTargetQuery(old_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Holds the three search strings so the query can be re-run with the same arguments when the
   * listened tables change.
   */
  private inner class SearchBooksQuery<out T : Any>(
    public val value: String,
    public val value_: String,
    public val value__: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Re-runs on any write to "book". The table names here must cover every table the SQL reads,
     * or observers miss updates.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("book", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("book", listener = listener)
    }

    /**
     * The identifier must stay distinct for each SQL text, because the driver may key a cached
     * prepared statement on it.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1074085673,
      sql = """
          |SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book
          |WHERE (title LIKE '%' || ? || '%' OR author LIKE '%' || ? || '%' OR series LIKE '%' || ? || '%')
          |ORDER BY title ASC
          """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      // Placeholders bind from index 0 in textual order. The binds must follow the order of the ?
      // marks in the SQL.
      var parameterIndex = 0
      bindString(parameterIndex++, value)
      bindString(parameterIndex++, value_)
      bindString(parameterIndex++, value__)
    }

    public override fun toString(): String = "Book.sq:searchBooks"
  }

  /**
   * Listens on book_progress only, the one table its SQL reads.
   */
  private inner class SelectBookProgressQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("book_progress", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("book_progress", listener = listener)
    }

    /**
     * A book with no progress row gives an empty result, not a row of zeros.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 448954411,
      sql =
          "SELECT book_progress.book_id, book_progress.position_ms, book_progress.duration_ms, book_progress.last_updated, book_progress.is_finished, book_progress.current_chapter, book_progress.total_chapters FROM book_progress WHERE book_id = ?",
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    public override fun toString(): String = "Book.sq:selectBookProgress"
  }

  /**
   * Re-runs on bookmark notifications only, since it reads no book column.
   */
  private inner class SelectBookmarksByBookIdQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("bookmark", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bookmark", listener = listener)
    }

    /**
     * Ordered by position_ms ascending, so bookmarks come back in playback order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1721826147,
      sql =
          "SELECT bookmark.id, bookmark.book_id, bookmark.position_ms, bookmark.title, bookmark.note, bookmark.is_auto, bookmark.created_at, bookmark.chapter_number, bookmark.chapter_title FROM bookmark WHERE book_id = ? ORDER BY position_ms ASC",
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    public override fun toString(): String = "Book.sq:selectBookmarksByBookId"
  }

  /**
   * Re-runs only on listening_session notifications. It reads no book column, so a book rename
   * does not refresh it, unlike the recent-sessions query.
   */
  private inner class SelectListeningSessionsByBookIdQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("listening_session", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("listening_session", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1398152670,
      sql =
          "SELECT listening_session.id, listening_session.book_id, listening_session.start_time, listening_session.end_time, listening_session.playback_speed, listening_session.actual_duration, listening_session.adjusted_duration, listening_session.book_title, listening_session.book_author FROM listening_session WHERE book_id = ? ORDER BY start_time DESC",
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    public override fun toString(): String = "Book.sq:selectListeningSessionsByBookId"
  }

  private inner class SelectRecentListeningSessionsQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listens to "book" as well as "listening_session", because the output also takes the title
      // and author from book rows.
      driver.addListener("listening_session", "book", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("listening_session", "book", listener = listener)
    }

    /**
     * The 60000 filter applies before LIMIT, so shorter sessions never take a place in the count.
     * With value 5, the five newest sessions whose adjusted_duration is at least 60000 come back.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1042944584,
      sql = """
          |SELECT ls.id, ls.book_id, ls.start_time, ls.end_time, ls.playback_speed, ls.actual_duration, ls.adjusted_duration, ls.book_title, ls.book_author, COALESCE(b.title, ls.book_title) AS title, COALESCE(b.author, ls.book_author) AS author
          |FROM listening_session ls
          |LEFT JOIN book b ON ls.book_id = b.id
          |WHERE ls.adjusted_duration >= 60000
          |ORDER BY ls.start_time DESC LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, value)
    }

    public override fun toString(): String = "Book.sq:selectRecentListeningSessions"
  }

  private inner class SelectHistoryEventsByBookIdQuery<out T : Any>(
    public val book_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("history_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("history_event", listener = listener)
    }

    /**
     * LIMIT applies after ORDER BY, so with value 10 the caller gets the ten most recent events of
     * the book.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -2045538637,
      sql = """
          |SELECT history_event.id, history_event.book_id, history_event.timestamp, history_event.position_ms, history_event.event_type, history_event.metadata FROM history_event
          |WHERE book_id = ?
          |ORDER BY timestamp DESC
          |LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
      bindLong(parameterIndex++, value)
    }

    public override fun toString(): String = "Book.sq:selectHistoryEventsByBookId"
  }

  private inner class SelectAllHistoryEventsQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Also listens to "book", since the JOIN filters and labels rows using book data.
      driver.addListener("history_event", "book", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("history_event", "book", listener = listener)
    }

    /**
     * The JOIN drops events without a book row before LIMIT counts, so those events do not use up
     * the limit.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1474374689,
      sql = """
          |SELECT he.id, he.book_id, he.timestamp, he.position_ms, he.event_type, he.metadata, b.title, b.author FROM history_event he
          |JOIN book b ON he.book_id = b.id
          |ORDER BY he.timestamp DESC
          |LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, value)
    }

    public override fun toString(): String = "Book.sq:selectAllHistoryEvents"
  }

  /**
   * Holds old_id, so a book_alias notification from insertBookAlias or repointBookAliases re-runs
   * the lookup with it.
   */
  private inner class SelectBookAliasTargetQuery<out T : Any>(
    public val old_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("book_alias", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("book_alias", listener = listener)
    }

    /**
     * A plain lookup with no ordering. The mapper reads column 0 as non-null, so a null book_id in
     * book_alias would throw.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -886599357,
      sql = "SELECT book_id FROM book_alias WHERE old_id = ?",
      mapper = mapper,
      parameters = 1
    ) {
      var parameterIndex = 0
      bindLong(parameterIndex++, old_id)
    }

    public override fun toString(): String = "Book.sq:selectBookAliasTarget"
  }

  // Selects and export markers used by the database layer.

  public fun selectAllBooks(): Query<SelectAllBooks> = Query(-1588398406, arrayOf("book"), driver, "Book.sq",
      "selectAllBooks", """SELECT id, title, author, author_id, narrator, series, series_id, series_number, genres, description, duration, rating, published_year, cover_url, download_url, file_size, local_cover_path, date_added, is_downloaded, content_path, position_ms, duration_ms, is_finished, playback_speed, current_chapter_index, chapters_json, chapters_extracted_at, bookmarks_json, notes_json, characters_json, listening_history_json, last_played_at, audio_files_json, status, api_id, is_match_dismissed, last_scanned_at, downloaded_at, last_integrity_check_at, created_at, updated_at, metadata_dirty, metadata_dirty_progress, user_tags, equalizer_settings_json, voice_boost, backend_id, source_remote_id, is_queued, is_wishlisted, queue_position, is_read, combined_from_dirs_json, split_from_dir FROM book ORDER BY title""") { cursor -> selectAllBooksRow(cursor) }

  public fun selectBookById(id: Long): Query<Book> = SelectBookByIdQuery(id) { cursor -> bookRow(cursor) }

  /**
   * A null content_path is passed through unchanged. The query picks IS for it, so a book without
   * a path can still be found, one row at most.
   */
  public fun selectBookByContentPath(content_path: String?): Query<Book> =
      SelectBookByContentPathQuery(content_path) { cursor -> bookRow(cursor) }

  /**
   * Each id becomes its own bound parameter, so a long collection yields a statement with that
   * many placeholders.
   */
  public fun selectBooksByIds(id: Collection<Long>): Query<Book> = SelectBooksByIdsQuery(id) { cursor -> bookRow(cursor) }

  /**
   * Requires is_downloaded = 1 and a non-null content_path but, unlike the library query, allows
   * an empty path. The !! on content_path in its mapper is backed by the IS NOT NULL condition.
   */
  public fun selectDownloadedBooks(): Query<SelectDownloadedBooks> = Query(612239110, arrayOf("book"), driver, "Book.sq",
      "selectDownloadedBooks", """SELECT book.id, book.title, book.author, book.author_id, book.narrator, book.series, book.series_id, book.series_number, book.genres, book.description, book.duration, book.rating, book.published_year, book.cover_url, book.download_url, book.file_size, book.local_cover_path, book.date_added, book.is_downloaded, book.content_path, book.created_at, book.updated_at, book.position_ms, book.duration_ms, book.is_finished, book.playback_speed, book.current_chapter_index, book.chapters_json, book.chapters_extracted_at, book.bookmarks_json, book.notes_json, book.characters_json, book.listening_history_json, book.last_played_at, book.audio_files_json, book.status, book.api_id, book.is_match_dismissed, book.last_scanned_at, book.downloaded_at, book.last_integrity_check_at, book.metadata_dirty, book.metadata_dirty_progress, book.export_seq, book.exported_seq, book.user_tags, book.equalizer_settings_json, book.voice_boost, book.backend_id, book.source_remote_id, book.is_queued, book.is_wishlisted, book.queue_position, book.is_read, book.combined_from_dirs_json, book.split_from_dir FROM book WHERE is_downloaded = 1 AND content_path IS NOT NULL ORDER BY title""") { cursor -> selectDownloadedBooksRow(cursor) }

  /**
   * Same filter as selectDownloadedBooks, so every path it yields is non-null, and the !! on
   * column 0 rests on that. Empty paths can still appear.
   */
  public fun selectDownloadedContentPaths(): Query<String> = Query(-1216624069, arrayOf("book"), driver, "Book.sq",
      "selectDownloadedContentPaths", """SELECT content_path FROM book WHERE is_downloaded = 1 AND content_path IS NOT NULL""") { cursor -> cursor.getString(0)!! }

  /**
   * isCustom is bound to show_all: when true, every downloaded book with a non-empty path passes
   * the status check. Otherwise a book passes if a true flag matches its status, or if a non-empty
   * tag appears inside user_tags, ignoring case. With isReading and isFinished true, the rest
   * false and the tag empty, only 'Reading' and 'Finished' books remain. The tag test is a
   * substring test, so 'sci' also matches 'SciFi'. The search filter applies on top. offset counts
   * rows, so the third page of 20 uses offset 40.
   */
  public fun selectLibraryBooks(
    query: String?,
    isCustom: Boolean,
    isReading: Boolean,
    isFinished: Boolean,
    isNotStarted: Boolean,
    tag: String,
    sort: String,
    sortDirection: String,
    limit: Long,
    offset: Long,
  ): Query<SelectLibraryBooks> = SelectLibraryBooksQuery(query, isCustom, isReading, isFinished,
      isNotStarted, tag, sort, sortDirection, limit, offset) { cursor -> selectLibraryBooksRow(cursor) }

  public fun selectRecentBooks(value: Long): Query<Book> = SelectRecentBooksQuery(value) { cursor -> bookRow(cursor) }

  public fun selectExportPendingBooks(value: Long): Query<SelectExportPendingBooks> =
      SelectExportPendingBooksQuery(value) { cursor -> selectExportPendingBooksRow(cursor) }

  /**
   * Returns full rows read with bookRow, at most value of them. markProgressDirty and
   * markProgressClean both set updated_at, so the order follows each row's latest update.
   */
  public fun selectDirtyProgressBooks(value: Long): Query<Book> = SelectDirtyProgressBooksQuery(value) { cursor -> bookRow(cursor) }

  /**
   * A book counts as finished when either is_finished is 1 or status is 'Finished', so a row with
   * only one of the two set is still returned.
   */
  public fun selectFinishedBookKeys(): Query<SelectFinishedBookKeys> = Query(-482330417, arrayOf("book"), driver, "Book.sq",
      "selectFinishedBookKeys", """SELECT id, api_id FROM book WHERE is_finished = 1 OR status = 'Finished'""") { cursor -> selectFinishedBookKeysRow(cursor) }

  /**
   * LEFT JOIN keeps bookmarks whose book row is gone. The query listens on bookmark and book, so
   * renaming a book refreshes the book_title column.
   */
  public fun selectAllBookmarks(): Query<SelectAllBookmarks> = Query(-1991574626, arrayOf("bookmark", "book"), driver, "Book.sq",
      "selectAllBookmarks", """SELECT bookmark.id, bookmark.book_id, bookmark.position_ms, bookmark.title, bookmark.note, bookmark.is_auto, bookmark.created_at, bookmark.chapter_number, bookmark.chapter_title, book.title AS book_title FROM bookmark LEFT JOIN book ON book.id = bookmark.book_id ORDER BY bookmark.created_at ASC""") { cursor -> selectAllBookmarksRow(cursor) }

  /**
   * DISTINCT and ORDER BY use SQLite's default binary comparison, so 'smith' and 'Smith' are two
   * entries and capital letters sort before lower case. Null and empty authors are left out.
   */
  public fun selectDistinctAuthors(): Query<String> = Query(-1417542080, arrayOf("book"), driver, "Book.sq",
      "selectDistinctAuthors", """SELECT DISTINCT author FROM book WHERE author IS NOT NULL AND author <> '' ORDER BY author""") { cursor -> cursor.getString(0)!! }

  public fun selectDistinctNarrators(): Query<String> = Query(1553186734, arrayOf("book"), driver, "Book.sq",
      "selectDistinctNarrators", """SELECT DISTINCT narrator FROM book WHERE narrator IS NOT NULL AND narrator <> '' ORDER BY narrator""") { cursor -> cursor.getString(0)!! }

  public fun selectDistinctSeries(): Query<String> = Query(-1394711187, arrayOf("book"), driver, "Book.sq",
      "selectDistinctSeries", """SELECT DISTINCT series FROM book WHERE series IS NOT NULL AND series <> '' ORDER BY series""") { cursor -> cursor.getString(0)!! }

  /**
   * The strftime chain takes the current time, moves it to local time, cuts it back to local
   * midnight, converts that to UTC seconds, and the product turns it into milliseconds. If local
   * midnight is 1,000,000 seconds, only sessions with start_time of at least 1,000,000,000 count.
   * With no such session, COALESCE returns 0 instead of NULL.
   */
  public fun selectTodayListeningTime(): Query<Long> = Query(-871306624, arrayOf("listening_session"), driver, "Book.sq",
      "selectTodayListeningTime", """SELECT COALESCE(SUM(actual_duration), 0) FROM listening_session WHERE start_time >= CAST(strftime('%s', 'now', 'localtime', 'start of day', 'utc') AS INTEGER) * 1000""") { cursor -> cursor.getLong(0)!! }

  /**
   * Same as the daily total with 'start of month' in place of 'start of day', so sessions that
   * began on any earlier day of the current local month count as well.
   */
  public fun selectThisMonthListeningTime(): Query<Long> = Query(1440930163, arrayOf("listening_session"), driver, "Book.sq",
      "selectThisMonthListeningTime", """SELECT COALESCE(SUM(actual_duration), 0) FROM listening_session WHERE start_time >= CAST(strftime('%s', 'now', 'localtime', 'start of month', 'utc') AS INTEGER) * 1000""") { cursor -> cursor.getLong(0)!! }

  /**
   * Raises export_seq without touching updated_at or either dirty flag. With export_seq 4 and
   * exported_seq 4, the row then reads 5 against 4 and appears in selectExportPendingBooks.
   */
  public fun markExportDirty(id: Long): QueryResult<Long> {
    // The increment has no guard, so two calls before an export leave export_seq two ahead, and a
    // single markExported with the latest seq clears both.
    val result = driver.execute(-1957218466, """UPDATE book SET export_seq = export_seq + 1 WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1957218466) { emit ->
      emit("book")
    }
    return result
  }

  public fun markExported(seq: Long, id: Long): QueryResult<Long> {
    // The guard exported_seq < seq means the marker only moves forward. With exported_seq 8, seq 5
    // changes nothing and seq 9 sets it to 9. If export_seq was raised again to 10 while seq 9 was
    // being handled, the row stays pending because 10 > 9.
    val result = driver.execute(-446386135, """UPDATE book SET exported_seq = ? WHERE id = ? AND exported_seq < ?""", 2) {
          var parameterIndex = 0
          // seq is bound twice, first as the new value and then, after id, again for the guard.
          bindLong(parameterIndex++, seq)
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, seq)
        }
    notifyQueries(-446386135) { emit ->
      emit("book")
    }
    return result
  }

  /**
   * Indexes follow the SELECT used by selectBookById and the other full-row book queries. There
   * created_at and updated_at sit at 20 and 21, right after content_path, and export_seq and
   * exported_seq sit at 43 and 44. A column added to those SELECT strings must be added here at
   * the same index.
   */
  private fun bookRow(cursor: SqlCursor): Book = Book(
      id = cursor.getLong(0)!!,
      title = cursor.getString(1)!!,
      author = cursor.getString(2),
      author_id = cursor.getLong(3),
      narrator = cursor.getString(4),
      series = cursor.getString(5),
      series_id = cursor.getLong(6),
      series_number = cursor.getString(7),
      genres = cursor.getString(8)!!,
      description = cursor.getString(9),
      duration = cursor.getLong(10),
      rating = cursor.getDouble(11),
      published_year = cursor.getLong(12),
      cover_url = cursor.getString(13)!!,
      download_url = cursor.getString(14)!!,
      file_size = cursor.getLong(15),
      local_cover_path = cursor.getString(16),
      date_added = cursor.getString(17)!!,
      is_downloaded = cursor.getLong(18)!!,
      content_path = cursor.getString(19),
      created_at = cursor.getLong(20)!!,
      updated_at = cursor.getLong(21)!!,
      position_ms = cursor.getLong(22)!!,
      duration_ms = cursor.getLong(23)!!,
      is_finished = cursor.getLong(24)!!,
      playback_speed = cursor.getDouble(25),
      current_chapter_index = cursor.getLong(26),
      chapters_json = cursor.getString(27),
      chapters_extracted_at = cursor.getLong(28),
      bookmarks_json = cursor.getString(29),
      notes_json = cursor.getString(30),
      characters_json = cursor.getString(31),
      listening_history_json = cursor.getString(32),
      last_played_at = cursor.getLong(33),
      audio_files_json = cursor.getString(34),
      status = cursor.getString(35)!!,
      api_id = cursor.getLong(36),
      is_match_dismissed = cursor.getLong(37)!!,
      last_scanned_at = cursor.getLong(38),
      downloaded_at = cursor.getLong(39),
      last_integrity_check_at = cursor.getLong(40),
      metadata_dirty = cursor.getLong(41)!!,
      metadata_dirty_progress = cursor.getLong(42)!!,
      export_seq = cursor.getLong(43)!!,
      exported_seq = cursor.getLong(44)!!,
      user_tags = cursor.getString(45)!!,
      equalizer_settings_json = cursor.getString(46),
      voice_boost = cursor.getLong(47)!!,
      backend_id = cursor.getString(48),
      source_remote_id = cursor.getString(49),
      is_queued = cursor.getLong(50)!!,
      is_wishlisted = cursor.getLong(51)!!,
      queue_position = cursor.getLong(52),
      is_read = cursor.getLong(53)!!,
      combined_from_dirs_json = cursor.getString(54),
      split_from_dir = cursor.getString(55)
  )

  /**
   * selectAllBooks lists columns in insert order, with position_ms at 20 and created_at at 39, and
   * leaves out export_seq and exported_seq. From index 20 onward, this mapper's indexes therefore
   * differ from bookRow's.
   */
  private fun selectAllBooksRow(cursor: SqlCursor): SelectAllBooks = SelectAllBooks(
      id = cursor.getLong(0)!!,
      title = cursor.getString(1)!!,
      author = cursor.getString(2),
      author_id = cursor.getLong(3),
      narrator = cursor.getString(4),
      series = cursor.getString(5),
      series_id = cursor.getLong(6),
      series_number = cursor.getString(7),
      genres = cursor.getString(8)!!,
      description = cursor.getString(9),
      duration = cursor.getLong(10),
      rating = cursor.getDouble(11),
      published_year = cursor.getLong(12),
      cover_url = cursor.getString(13)!!,
      download_url = cursor.getString(14)!!,
      file_size = cursor.getLong(15),
      local_cover_path = cursor.getString(16),
      date_added = cursor.getString(17)!!,
      is_downloaded = cursor.getLong(18)!!,
      content_path = cursor.getString(19),
      position_ms = cursor.getLong(20)!!,
      duration_ms = cursor.getLong(21)!!,
      is_finished = cursor.getLong(22)!!,
      playback_speed = cursor.getDouble(23),
      current_chapter_index = cursor.getLong(24),
      chapters_json = cursor.getString(25),
      chapters_extracted_at = cursor.getLong(26),
      bookmarks_json = cursor.getString(27),
      notes_json = cursor.getString(28),
      characters_json = cursor.getString(29),
      listening_history_json = cursor.getString(30),
      last_played_at = cursor.getLong(31),
      audio_files_json = cursor.getString(32),
      status = cursor.getString(33)!!,
      api_id = cursor.getLong(34),
      is_match_dismissed = cursor.getLong(35)!!,
      last_scanned_at = cursor.getLong(36),
      downloaded_at = cursor.getLong(37),
      last_integrity_check_at = cursor.getLong(38),
      created_at = cursor.getLong(39)!!,
      updated_at = cursor.getLong(40)!!,
      metadata_dirty = cursor.getLong(41)!!,
      metadata_dirty_progress = cursor.getLong(42)!!,
      user_tags = cursor.getString(43)!!,
      equalizer_settings_json = cursor.getString(44),
      voice_boost = cursor.getLong(45)!!,
      backend_id = cursor.getString(46),
      source_remote_id = cursor.getString(47),
      is_queued = cursor.getLong(48)!!,
      is_wishlisted = cursor.getLong(49)!!,
      queue_position = cursor.getLong(50),
      is_read = cursor.getLong(51)!!,
      combined_from_dirs_json = cursor.getString(52),
      split_from_dir = cursor.getString(53)
  )

  /**
   * content_path is read with !! because the library query keeps only rows whose path is non-null
   * and non-empty.
   */
  private fun selectLibraryBooksRow(cursor: SqlCursor): SelectLibraryBooks = SelectLibraryBooks(
      id = cursor.getLong(0)!!,
      title = cursor.getString(1)!!,
      author = cursor.getString(2),
      author_id = cursor.getLong(3),
      narrator = cursor.getString(4),
      series = cursor.getString(5),
      series_id = cursor.getLong(6),
      series_number = cursor.getString(7),
      genres = cursor.getString(8)!!,
      description = cursor.getString(9),
      duration = cursor.getLong(10),
      rating = cursor.getDouble(11),
      published_year = cursor.getLong(12),
      cover_url = cursor.getString(13)!!,
      download_url = cursor.getString(14)!!,
      file_size = cursor.getLong(15),
      local_cover_path = cursor.getString(16),
      date_added = cursor.getString(17)!!,
      is_downloaded = cursor.getLong(18)!!,
      content_path = cursor.getString(19)!!,
      created_at = cursor.getLong(20)!!,
      updated_at = cursor.getLong(21)!!,
      position_ms = cursor.getLong(22)!!,
      duration_ms = cursor.getLong(23)!!,
      is_finished = cursor.getLong(24)!!,
      playback_speed = cursor.getDouble(25),
      current_chapter_index = cursor.getLong(26),
      chapters_json = cursor.getString(27),
      chapters_extracted_at = cursor.getLong(28),
      bookmarks_json = cursor.getString(29),
      notes_json = cursor.getString(30),
      characters_json = cursor.getString(31),
      listening_history_json = cursor.getString(32),
      last_played_at = cursor.getLong(33),
      audio_files_json = cursor.getString(34),
      status = cursor.getString(35)!!,
      api_id = cursor.getLong(36),
      is_match_dismissed = cursor.getLong(37)!!,
      last_scanned_at = cursor.getLong(38),
      downloaded_at = cursor.getLong(39),
      last_integrity_check_at = cursor.getLong(40),
      metadata_dirty = cursor.getLong(41)!!,
      metadata_dirty_progress = cursor.getLong(42)!!,
      export_seq = cursor.getLong(43)!!,
      exported_seq = cursor.getLong(44)!!,
      user_tags = cursor.getString(45)!!,
      equalizer_settings_json = cursor.getString(46),
      voice_boost = cursor.getLong(47)!!,
      backend_id = cursor.getString(48),
      source_remote_id = cursor.getString(49),
      is_queued = cursor.getLong(50)!!,
      is_wishlisted = cursor.getLong(51)!!,
      queue_position = cursor.getLong(52),
      is_read = cursor.getLong(53)!!,
      combined_from_dirs_json = cursor.getString(54),
      split_from_dir = cursor.getString(55)
  )

  /**
   * Same indexes as bookRow. content_path is non-null here because selectDownloadedBooks filters
   * on IS NOT NULL.
   */
  private fun selectDownloadedBooksRow(cursor: SqlCursor): SelectDownloadedBooks = SelectDownloadedBooks(
      id = cursor.getLong(0)!!,
      title = cursor.getString(1)!!,
      author = cursor.getString(2),
      author_id = cursor.getLong(3),
      narrator = cursor.getString(4),
      series = cursor.getString(5),
      series_id = cursor.getLong(6),
      series_number = cursor.getString(7),
      genres = cursor.getString(8)!!,
      description = cursor.getString(9),
      duration = cursor.getLong(10),
      rating = cursor.getDouble(11),
      published_year = cursor.getLong(12),
      cover_url = cursor.getString(13)!!,
      download_url = cursor.getString(14)!!,
      file_size = cursor.getLong(15),
      local_cover_path = cursor.getString(16),
      date_added = cursor.getString(17)!!,
      is_downloaded = cursor.getLong(18)!!,
      content_path = cursor.getString(19)!!,
      created_at = cursor.getLong(20)!!,
      updated_at = cursor.getLong(21)!!,
      position_ms = cursor.getLong(22)!!,
      duration_ms = cursor.getLong(23)!!,
      is_finished = cursor.getLong(24)!!,
      playback_speed = cursor.getDouble(25),
      current_chapter_index = cursor.getLong(26),
      chapters_json = cursor.getString(27),
      chapters_extracted_at = cursor.getLong(28),
      bookmarks_json = cursor.getString(29),
      notes_json = cursor.getString(30),
      characters_json = cursor.getString(31),
      listening_history_json = cursor.getString(32),
      last_played_at = cursor.getLong(33),
      audio_files_json = cursor.getString(34),
      status = cursor.getString(35)!!,
      api_id = cursor.getLong(36),
      is_match_dismissed = cursor.getLong(37)!!,
      last_scanned_at = cursor.getLong(38),
      downloaded_at = cursor.getLong(39),
      last_integrity_check_at = cursor.getLong(40),
      metadata_dirty = cursor.getLong(41)!!,
      metadata_dirty_progress = cursor.getLong(42)!!,
      export_seq = cursor.getLong(43)!!,
      exported_seq = cursor.getLong(44)!!,
      user_tags = cursor.getString(45)!!,
      equalizer_settings_json = cursor.getString(46),
      voice_boost = cursor.getLong(47)!!,
      backend_id = cursor.getString(48),
      source_remote_id = cursor.getString(49),
      is_queued = cursor.getLong(50)!!,
      is_wishlisted = cursor.getLong(51)!!,
      queue_position = cursor.getLong(52),
      is_read = cursor.getLong(53)!!,
      combined_from_dirs_json = cursor.getString(54),
      split_from_dir = cursor.getString(55)
  )

  /**
   * Reads ten columns: the nine bookmark columns in the same order as the per-book query, then
   * book_title from the joined book at index 9.
   */
  private fun selectAllBookmarksRow(cursor: SqlCursor): SelectAllBookmarks = SelectAllBookmarks(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      position_ms = cursor.getLong(2)!!,
      title = cursor.getString(3)!!,
      note = cursor.getString(4),
      is_auto = cursor.getLong(5)!!,
      created_at = cursor.getLong(6)!!,
      chapter_number = cursor.getLong(7),
      chapter_title = cursor.getString(8),
      book_title = cursor.getString(9)!!
  )

  /**
   * Two columns only, id then export_seq, matching the narrow SELECT.
   */
  private fun selectExportPendingBooksRow(cursor: SqlCursor): SelectExportPendingBooks = SelectExportPendingBooks(
      id = cursor.getLong(0)!!,
      export_seq = cursor.getLong(1)!!
  )

  /**
   * api_id stays nullable, so a finished book without one is still returned with its local id.
   */
  private fun selectFinishedBookKeysRow(cursor: SqlCursor): SelectFinishedBookKeys = SelectFinishedBookKeys(
      id = cursor.getLong(0)!!,
      api_id = cursor.getLong(1)
  )
}
