package com.draroren.librarian.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
@Suppress("EXPECT_ACTUAL_CLASSIFIERS_ARE_IN_BETA_WARNING")
class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each argument is matched as a substring of one column, in order: title, author, then series.
   * The same text is usually passed three times. An empty string matches every row whose column is
   * not null, and any '%' or '_' in the text acts as a LIKE wildcard.
   */
  public fun searchBooks(
    value: String,
    value_: String,
    value__: String,
  ): Query<Book> = SearchBooksQuery(value, value_, value__) { cursor ->
    Book(
      id = cursor.getLong(0)!!,
      title = cursor.getString(1)!!,
      author = cursor.getString(2)!!,
      author_id = cursor.getLong(3),
      narrator = cursor.getString(4),
      series = cursor.getString(5),
      series_id = cursor.getLong(6),
      series_number = cursor.getDouble(7),
      genres = cursor.getString(8),
      description = cursor.getString(9),
      duration = cursor.getString(10),
      rating = cursor.getDouble(11),
      published_year = cursor.getString(12),
      cover_url = cursor.getString(13),
      download_url = cursor.getString(14),
      file_size = cursor.getLong(15),
      local_cover_path = cursor.getString(16),
      date_added = cursor.getString(17),
      is_downloaded = cursor.getLong(18) == 1L,
      content_path = cursor.getString(19),
      created_at = cursor.getLong(20)!!,
      updated_at = cursor.getLong(21)!!,
      position_ms = cursor.getLong(22)!!,
      duration_ms = cursor.getLong(23)!!,
      is_finished = cursor.getLong(24)!! == 1L,
      playback_speed = cursor.getDouble(25)!!,
      current_chapter_index = cursor.getLong(26)!!,
      chapters_json = cursor.getString(27)!!,
      chapters_extracted_at = cursor.getLong(28),
      bookmarks_json = cursor.getString(29)!!,
      notes_json = cursor.getString(30)!!,
      characters_json = cursor.getString(31)!!,
      listening_history_json = cursor.getString(32)!!,
      last_played_at = cursor.getString(33),
      audio_files_json = cursor.getString(34),
      status = cursor.getString(35)!!,
      api_id = cursor.getString(36),
      is_match_dismissed = cursor.getLong(37)!! == 1L,
      last_scanned_at = cursor.getLong(38),
      downloaded_at = cursor.getLong(39),
      last_integrity_check_at = cursor.getLong(40),
      metadata_dirty = cursor.getLong(41)!! == 1L,
      metadata_dirty_progress = cursor.getLong(42)!! == 1L,
      export_seq = cursor.getLong(43)!!,
      exported_seq = cursor.getLong(44)!!,
      user_tags = cursor.getString(45),
      equalizer_settings_json = cursor.getString(46) ?: "",
      voice_boost = cursor.getDouble(47)!!,
      backend_id = cursor.getString(48),
      source_remote_id = cursor.getString(49),
      is_queued = cursor.getLong(50)!! == 1L,
      is_wishlisted = cursor.getLong(51)!! == 1L,
      queue_position = cursor.getLong(52)!!,
      is_read = cursor.getLong(53)!! == 1L,
      combined_from_dirs_json = cursor.getString(54),
      split_from_dir = cursor.getString(55)
    )
  }

  /**
   * is_finished stays a raw Long here, unlike the Boolean on Book. Callers compare it themselves.
   * The query returns no row when no progress exists for the id.
   */
  public fun selectBookProgress(book_id: Long): Query<BookProgress> = SelectBookProgressQuery(book_id) { cursor ->
    BookProgress(
      book_id = cursor.getLong(0)!!,
      position_ms = cursor.getLong(1)!!,
      duration_ms = cursor.getLong(2)!!,
      last_updated = cursor.getLong(3)!!,
      is_finished = cursor.getLong(4)!!,
      current_chapter = cursor.getLong(5),
      total_chapters = cursor.getLong(6)
    )
  }

  @Deprecated("N+1 pattern. Use selectAllBookmarks for batch queries.")
  public fun selectBookmarksByBookId(book_id: Long): Query<Bookmark> = SelectBookmarksByBookIdQuery(book_id) { cursor ->
    Bookmark(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      position_ms = cursor.getLong(2)!!,
      title = cursor.getString(3)!!,
      note = cursor.getString(4)!!,
      is_auto = cursor.getLong(5)!!,
      created_at = cursor.getLong(6)!!,
      chapter_number = cursor.getLong(7)!!,
      chapter_title = cursor.getString(8)
    )
  }

  @Deprecated("N+1 pattern. Use selectAllListeningSessions for batch queries.")
  public fun selectListeningSessionsByBookId(book_id: Long): Query<ListeningSession> = SelectListeningSessionsByBookIdQuery(book_id) { cursor ->
    ListeningSession(
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      start_time = cursor.getLong(2)!!,
      end_time = cursor.getLong(3)!!,
      playback_speed = cursor.getDouble(4)!!,
      actual_duration = cursor.getLong(5)!!,
      adjusted_duration = cursor.getLong(6)!!,
      book_title = cursor.getString(7)!!,
      book_author = cursor.getString(8)!!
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
      book_title = cursor.getString(7)!!,
      book_author = cursor.getString(8)!!,
      title = cursor.getString(9)!!,
      author = cursor.getString(10)!!
    )
  }

  /**
   * The second argument is the LIMIT, bound after book_id in the order the placeholders appear.
   */
  public fun selectHistoryEventsByBookId(
    book_id: Long,
    value: Long,
  ): Query<HistoryEvent> = SelectHistoryEventsByBookIdQuery(book_id, value) { cursor ->
    HistoryEvent(
      id = cursor.getLong(0)!!,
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
      id = cursor.getLong(0)!!,
      book_id = cursor.getLong(1)!!,
      timestamp = cursor.getLong(2)!!,
      position_ms = cursor.getLong(3)!!,
      event_type = cursor.getString(4)!!,
      metadata = cursor.getString(5)!!,
      title = cursor.getString(6)!!,
      author = cursor.getString(7)!!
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
}
