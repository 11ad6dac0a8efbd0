package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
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
          |    CASE WHEN ? = 'PROGRESS' AND ? = 'ASCENDING' THEN CAST(position_ms AS REAL) / MAX(duration_ms, 1) END DESC,
          |    CASE WHEN ? = 'PROGRESS' AND ? = 'DESCENDING' THEN CAST(position_ms AS REAL) / MAX(duration_ms, 1) END ASC,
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

  private inner class SelectExportPendingBooksQuery<out T : Any>(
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

  private inner class SelectDirtyProgressBooksQuery<out T : Any>(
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
}
