package com.draroren.librarian.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

// Private helpers that map cursor rows to values, bind statement parameters for book queries,
// and emit the names of the tables each statement changes.
public class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  private fun <T : Any> selectRecentListeningSessionsMapper(
    mapper: (
      id: Long,
      book_id: Long,
      started_at: Long,
      duration_ms: Long,
      average_speed: Double,
      start_position_ms: Long,
      end_position_ms: Long,
      title: String?,
      local_cover_path: String?,
      cover_url: String?,
      author: String?,
    ) -> T
  ): (SqlCursor) -> T  {
    // Positions 0 to 10 must match the select list order. Columns 0 to 6 are non-null, and a NULL
    // there throws NullPointerException from the `!!`. Columns 7 to 10 may be null and are passed
    // to the mapper unchanged.
    return { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getDouble(4)!!,
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10)
      )
    }
  }

  /**
   * A NULL in column 0 throws, so the query must always yield a number, even when no sessions
   * match.
   */
  private fun selectTodayListeningTimeMapper(): (SqlCursor) -> Long  {
    return { cursor ->
      cursor.getLong(0)!!
    }
  }

  /**
   * Same contract as the daily total: a NULL in column 0 throws instead of mapping to zero.
   */
  private fun selectThisMonthListeningTimeMapper(): (SqlCursor) -> Long  {
    return { cursor ->
      cursor.getLong(0)!!
    }
  }

  private fun <T : Any> selectHistoryEventsByBookIdMapper(
    mapper: (
      id: String,
      book_id: Long,
      timestamp: Long,
      previous_position_ms: Long,
      category: String,
      description: String,
    ) -> T
  ): (SqlCursor) -> T  {
    // All six columns are read with `!!`, so a NULL in any of them throws instead of reaching the
    // mapper.
    return { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getString(4)!!,
        cursor.getString(5)!!
      )
    }
  }

  private fun <T : Any> selectAllHistoryEventsMapper(
    mapper: (
      id: String,
      book_id: Long,
      timestamp: Long,
      previous_position_ms: Long,
      category: String,
      description: String,
      narrator: String,
      local_cover_path: String?,
    ) -> T
  ): (SqlCursor) -> T  {
    // Column 6 (narrator) is required and throws on NULL, while column 7 (local_cover_path) may be
    // null.
    return { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getString(4)!!,
        cursor.getString(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)
      )
    }
  }

  /**
   * Each row must hold a non-null string in column 0, or reading it throws.
   */
  private fun selectDistinctAuthorsMapper(): (SqlCursor) -> String  {
    return { cursor ->
      cursor.getString(0)!!
    }
  }

  private fun selectDistinctNarratorsMapper(): (SqlCursor) -> String  {
    return { cursor ->
      cursor.getString(0)!!
    }
  }

  private fun selectDistinctSeriesMapper(): (SqlCursor) -> String  {
    return { cursor ->
      cursor.getString(0)!!
    }
  }

  /**
   * A NULL in column 0 throws rather than returning a missing target.
   */
  private fun selectBookAliasTargetMapper(): (SqlCursor) -> Long  {
    return { cursor ->
      cursor.getLong(0)!!
    }
  }

  /**
   * Each bind helper fills placeholders from index 0 in the order they appear in the statement
   * text, so reordering these calls or the parameters silently swaps column values.
   */
  private fun markExportDirtyBind(id: Long, statement: SqlPreparedStatement) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
  }

  private fun markExportDirtyNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun markExportedBind(
    seq: Long,
    id: Long,
    statement: SqlPreparedStatement,
  ) {
    // seq fills two placeholders, the first and the third, with id between them. Any change to the
    // statement's placeholder order must be mirrored here.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, seq)
    statement.bindLong(parameterIndex++, id)
    statement.bindLong(parameterIndex++, seq)
  }

  private fun markExportedNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun markProgressDirtyBind(id: Long, statement: SqlPreparedStatement) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
  }

  private fun markProgressDirtyNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun markProgressCleanBind(id: Long, statement: SqlPreparedStatement) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
  }

  private fun markProgressCleanNotify(emit: (String) -> Unit) {
    emit("book")
  }

  /**
   * current_chapter_index and last_played_at may be null and are bound as SQL NULL. id is bound
   * last, at index 5, after the five progress values.
   */
  private fun updateProgressFieldsBind(
    position_ms: Long,
    current_chapter_index: Long?,
    is_finished: Long,
    status: String,
    last_played_at: Long?,
    id: Long,
    statement: SqlPreparedStatement,
  ) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, position_ms)
    statement.bindLong(parameterIndex++, current_chapter_index)
    statement.bindLong(parameterIndex++, is_finished)
    statement.bindString(parameterIndex++, status)
    statement.bindLong(parameterIndex++, last_played_at)
    statement.bindLong(parameterIndex++, id)
  }

  private fun updateProgressFieldsNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun insertBookBind(
    id: Long?,
    title: String,
    author: String,
    author_id: Long?,
    narrator: String,
    series: String?,
    series_id: Long?,
    series_number: String?,
    genres: String,
    description: String,
    duration: Long?,
    rating: Double?,
    published_year: Long?,
    cover_url: String?,
    download_url: String?,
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
    bookmarks_json: String,
    notes_json: String,
    characters_json: String?,
    listening_history_json: String,
    last_played_at: Long?,
    audio_files_json: String?,
    status: String?,
    api_id: Long?,
    is_match_dismissed: Long,
    last_scanned_at: Long?,
    downloaded_at: Long?,
    last_integrity_check_at: Long?,
    created_at: Long,
    updated_at: Long,
    metadata_dirty: Long,
    metadata_dirty_progress: Long,
    user_tags: String?,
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
    statement: SqlPreparedStatement,
  ) {
    // Binds 54 values at indices 0 to 53, in the same order as the parameter list. id may be null
    // and is then bound as SQL NULL. Nullable fields are bound as NULL, not as empty strings or
    // zero.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
    statement.bindString(parameterIndex++, title)
    statement.bindString(parameterIndex++, author)
    statement.bindLong(parameterIndex++, author_id)
    statement.bindString(parameterIndex++, narrator)
    statement.bindString(parameterIndex++, series)
    statement.bindLong(parameterIndex++, series_id)
    statement.bindString(parameterIndex++, series_number)
    statement.bindString(parameterIndex++, genres)
    statement.bindString(parameterIndex++, description)
    statement.bindLong(parameterIndex++, duration)
    statement.bindDouble(parameterIndex++, rating)
    statement.bindLong(parameterIndex++, published_year)
    statement.bindString(parameterIndex++, cover_url)
    statement.bindString(parameterIndex++, download_url)
    statement.bindLong(parameterIndex++, file_size)
    statement.bindString(parameterIndex++, local_cover_path)
    statement.bindString(parameterIndex++, date_added)
    statement.bindLong(parameterIndex++, is_downloaded)
    statement.bindString(parameterIndex++, content_path)
    statement.bindLong(parameterIndex++, position_ms)
    statement.bindLong(parameterIndex++, duration_ms)
    statement.bindLong(parameterIndex++, is_finished)
    statement.bindDouble(parameterIndex++, playback_speed)
    statement.bindLong(parameterIndex++, current_chapter_index)
    statement.bindString(parameterIndex++, chapters_json)
    statement.bindLong(parameterIndex++, chapters_extracted_at)
    statement.bindString(parameterIndex++, bookmarks_json)
    statement.bindString(parameterIndex++, notes_json)
    statement.bindString(parameterIndex++, characters_json)
    statement.bindString(parameterIndex++, listening_history_json)
    statement.bindLong(parameterIndex++, last_played_at)
    statement.bindString(parameterIndex++, audio_files_json)
    statement.bindString(parameterIndex++, status)
    statement.bindLong(parameterIndex++, api_id)
    statement.bindLong(parameterIndex++, is_match_dismissed)
    statement.bindLong(parameterIndex++, last_scanned_at)
    statement.bindLong(parameterIndex++, downloaded_at)
    statement.bindLong(parameterIndex++, last_integrity_check_at)
    statement.bindLong(parameterIndex++, created_at)
    statement.bindLong(parameterIndex++, updated_at)
    statement.bindLong(parameterIndex++, metadata_dirty)
    statement.bindLong(parameterIndex++, metadata_dirty_progress)
    statement.bindString(parameterIndex++, user_tags)
    statement.bindString(parameterIndex++, equalizer_settings_json)
    statement.bindLong(parameterIndex++, voice_boost)
    statement.bindString(parameterIndex++, backend_id)
    statement.bindString(parameterIndex++, source_remote_id)
    statement.bindLong(parameterIndex++, is_queued)
    statement.bindLong(parameterIndex++, is_wishlisted)
    statement.bindLong(parameterIndex++, queue_position)
    statement.bindLong(parameterIndex++, is_read)
    statement.bindString(parameterIndex++, combined_from_dirs_json)
    statement.bindString(parameterIndex++, split_from_dir)
  }

  private fun insertBookNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun updateBookBind(
    title: String,
    author: String,
    author_id: Long?,
    narrator: String,
    series: String?,
    series_id: Long?,
    series_number: String?,
    genres: String,
    description: String,
    duration: Long?,
    rating: Double?,
    published_year: Long?,
    cover_url: String?,
    download_url: String?,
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
    bookmarks_json: String,
    notes_json: String,
    characters_json: String?,
    listening_history_json: String,
    last_played_at: Long?,
    audio_files_json: String?,
    status: String?,
    api_id: Long?,
    is_match_dismissed: Long,
    last_scanned_at: Long?,
    downloaded_at: Long?,
    last_integrity_check_at: Long?,
    created_at: Long,
    updated_at: Long,
    metadata_dirty: Long,
    metadata_dirty_progress: Long,
    user_tags: String?,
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
    statement: SqlPreparedStatement,
  ) {
    // The 53 field values take indices 0 to 52 in the same order as insertBookBind minus id. id
    // comes last, at index 53.
    var parameterIndex = 0
    statement.bindString(parameterIndex++, title)
    statement.bindString(parameterIndex++, author)
    statement.bindLong(parameterIndex++, author_id)
    statement.bindString(parameterIndex++, narrator)
    statement.bindString(parameterIndex++, series)
    statement.bindLong(parameterIndex++, series_id)
    statement.bindString(parameterIndex++, series_number)
    statement.bindString(parameterIndex++, genres)
    statement.bindString(parameterIndex++, description)
    statement.bindLong(parameterIndex++, duration)
    statement.bindDouble(parameterIndex++, rating)
    statement.bindLong(parameterIndex++, published_year)
    statement.bindString(parameterIndex++, cover_url)
    statement.bindString(parameterIndex++, download_url)
    statement.bindLong(parameterIndex++, file_size)
    statement.bindString(parameterIndex++, local_cover_path)
    statement.bindString(parameterIndex++, date_added)
    statement.bindLong(parameterIndex++, is_downloaded)
    statement.bindString(parameterIndex++, content_path)
    statement.bindLong(parameterIndex++, position_ms)
    statement.bindLong(parameterIndex++, duration_ms)
    statement.bindLong(parameterIndex++, is_finished)
    statement.bindDouble(parameterIndex++, playback_speed)
    statement.bindLong(parameterIndex++, current_chapter_index)
    statement.bindString(parameterIndex++, chapters_json)
    statement.bindLong(parameterIndex++, chapters_extracted_at)
    statement.bindString(parameterIndex++, bookmarks_json)
    statement.bindString(parameterIndex++, notes_json)
    statement.bindString(parameterIndex++, characters_json)
    statement.bindString(parameterIndex++, listening_history_json)
    statement.bindLong(parameterIndex++, last_played_at)
    statement.bindString(parameterIndex++, audio_files_json)
    statement.bindString(parameterIndex++, status)
    statement.bindLong(parameterIndex++, api_id)
    statement.bindLong(parameterIndex++, is_match_dismissed)
    statement.bindLong(parameterIndex++, last_scanned_at)
    statement.bindLong(parameterIndex++, downloaded_at)
    statement.bindLong(parameterIndex++, last_integrity_check_at)
    statement.bindLong(parameterIndex++, created_at)
    statement.bindLong(parameterIndex++, updated_at)
    statement.bindLong(parameterIndex++, metadata_dirty)
    statement.bindLong(parameterIndex++, metadata_dirty_progress)
    statement.bindString(parameterIndex++, user_tags)
    statement.bindString(parameterIndex++, equalizer_settings_json)
    statement.bindLong(parameterIndex++, voice_boost)
    statement.bindString(parameterIndex++, backend_id)
    statement.bindString(parameterIndex++, source_remote_id)
    statement.bindLong(parameterIndex++, is_queued)
    statement.bindLong(parameterIndex++, is_wishlisted)
    statement.bindLong(parameterIndex++, queue_position)
    statement.bindLong(parameterIndex++, is_read)
    statement.bindString(parameterIndex++, combined_from_dirs_json)
    statement.bindString(parameterIndex++, split_from_dir)
    statement.bindLong(parameterIndex++, id)
  }

  private fun updateBookNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun updateBookDownloadedBind(
    is_downloaded: Long,
    content_path: String?,
    id: Long,
    statement: SqlPreparedStatement,
  ) {
    // content_path may be null and is then bound as NULL alongside the is_downloaded value.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, is_downloaded)
    statement.bindString(parameterIndex++, content_path)
    statement.bindLong(parameterIndex++, id)
  }

  private fun updateBookDownloadedNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun updateBookApiIdsBind(
    api_id: Long?,
    author_id: Long?,
    series_id: Long?,
    id: Long,
    statement: SqlPreparedStatement,
  ) {
    // Each of the three ids may be null and is then bound as NULL, clearing any earlier value. The
    // row id comes last.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, api_id)
    statement.bindLong(parameterIndex++, author_id)
    statement.bindLong(parameterIndex++, series_id)
    statement.bindLong(parameterIndex++, id)
  }

  private fun updateBookApiIdsNotify(emit: (String) -> Unit) {
    emit("book")
  }

  private fun deleteBookBind(id: Long, statement: SqlPreparedStatement) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
  }

  /**
   * Listeners on every table named here are notified, not only book, so queries over bookmarks,
   * notes, progress, history, sessions and fingerprints re-run after a book is deleted. A table
   * added to the delete's effect needs its name added here too, or its observers keep stale
   * results.
   */
  private fun deleteBookNotify(emit: (String) -> Unit) {
    emit("book")
    emit("book_character")
    emit("book_note")
    emit("book_progress")
    emit("bookmark")
    emit("history_event")
    emit("listening_session")
    emit("manifest_fingerprint")
    emit("manifest_fingerprint_file")
  }

  private fun insertOrUpdateBookProgressBind(
    book_id: Long?,
    position_ms: Long,
    duration_ms: Long,
    last_updated: Long,
    is_finished: Long,
    current_chapter: Long?,
    total_chapters: Long?,
    statement: SqlPreparedStatement,
  ) {
    // book_id, current_chapter and total_chapters may be null and are bound as SQL NULL.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, book_id)
    statement.bindLong(parameterIndex++, position_ms)
    statement.bindLong(parameterIndex++, duration_ms)
    statement.bindLong(parameterIndex++, last_updated)
    statement.bindLong(parameterIndex++, is_finished)
    statement.bindLong(parameterIndex++, current_chapter)
    statement.bindLong(parameterIndex++, total_chapters)
  }

  /**
   * Only book_progress listeners are notified. Observers of book do not re-run after this write;
   * the markProgress helpers, which emit book, are the ones that reach them.
   */
  private fun insertOrUpdateBookProgressNotify(emit: (String) -> Unit) {
    emit("book_progress")
  }

  private fun insertBookmarkBind(
    book_id: Long,
    position_ms: Long,
    title: String?,
    note: String,
    is_auto: Long,
    chapter_number: Long?,
    chapter_title: String?,
    statement: SqlPreparedStatement,
  ) {
    // title, chapter_number and chapter_title may be null. note is required, so a bookmark without
    // text must pass a string, not null.
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, book_id)
    statement.bindLong(parameterIndex++, position_ms)
    statement.bindString(parameterIndex++, title)
    statement.bindString(parameterIndex++, note)
    statement.bindLong(parameterIndex++, is_auto)
    statement.bindLong(parameterIndex++, chapter_number)
    statement.bindString(parameterIndex++, chapter_title)
  }

  private fun insertBookmarkNotify(emit: (String) -> Unit) {
    emit("bookmark")
  }

  private fun deleteBookmarkBind(id: Long, statement: SqlPreparedStatement) {
    var parameterIndex = 0
    statement.bindLong(parameterIndex++, id)
  }

  private fun deleteBookmarkNotify(emit: (String) -> Unit) {
    emit("bookmark")
  }

}
