package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl lets callers run several of these statements inside one transaction, so
 * they commit or roll back together.
 */
class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  private fun SqlPreparedStatement.insertListeningSessionLambda0(
    book_id: Long,
    start_time: Long,
    end_time: Long,
    playback_speed: Double,
    actual_duration: Long,
    adjusted_duration: Long,
    book_title: String,
    book_author: String,
  ): Unit {
    // Binding order must match the placeholder order in the statement. Indexes start at 0 and rise
    // by one per value, so reordering these lines silently writes values into the wrong columns.
    var index = 0
    bindLong(index++, book_id)
    bindLong(index++, start_time)
    bindLong(index++, end_time)
    bindDouble(index++, playback_speed)
    bindLong(index++, actual_duration)
    bindLong(index++, adjusted_duration)
    bindString(index++, book_title)
    bindString(index++, book_author)
  }

  /**
   * Names the table whose listeners are notified after the insert, so queries listening on
   * "listening_session" re-run.
   */
  private fun insertListeningSessionLambda1(emit: (String) -> Unit): Unit {
    emit("listening_session")
  }

  private fun SqlPreparedStatement.insertHistoryEventLambda0(
    id: String,
    book_id: Long,
    timestamp: Long,
    position_ms: Long,
    event_type: String,
    metadata: String,
  ): Unit {
    var index = 0
    bindString(index++, id)
    bindLong(index++, book_id)
    bindLong(index++, timestamp)
    bindLong(index++, position_ms)
    bindString(index++, event_type)
    bindString(index++, metadata)
  }

  private fun insertHistoryEventLambda1(emit: (String) -> Unit): Unit {
    emit("history_event")
  }

  private fun SqlPreparedStatement.deleteHistoryEventByIdLambda0(id: String): Unit {
    var index = 0
    bindString(index++, id)
  }

  private fun deleteHistoryEventByIdLambda1(emit: (String) -> Unit): Unit {
    emit("history_event")
  }

  /**
   * book_id takes index 0, then timestamp and timestamp_ take indexes 1 and 2 in that order.
   * Swapping them changes which bound each value fills.
   */
  private fun SqlPreparedStatement.deleteHistoryEventsByBookIdInRangeLambda0(
    book_id: Long,
    timestamp: Long,
    timestamp_: Long,
  ): Unit {
    var index = 0
    bindLong(index++, book_id)
    bindLong(index++, timestamp)
    bindLong(index++, timestamp_)
  }

  private fun deleteHistoryEventsByBookIdInRangeLambda1(emit: (String) -> Unit): Unit {
    emit("history_event")
  }

  /**
   * old_id may be null, and a null binds SQL NULL.
   */
  private fun SqlPreparedStatement.insertBookAliasLambda0(old_id: Long?, book_id: Long): Unit {
    var index = 0
    bindLong(index++, old_id)
    bindLong(index++, book_id)
  }

  private fun insertBookAliasLambda1(emit: (String) -> Unit): Unit {
    emit("book_alias")
  }

  /**
   * survivorId is bound first and loserId second. The move statements below use the same order, so
   * swapping the arguments would move rows toward the loser instead of the survivor.
   */
  private fun SqlPreparedStatement.repointBookAliasesLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun repointBookAliasesLambda1(emit: (String) -> Unit): Unit {
    emit("book_alias")
  }

  private fun SqlPreparedStatement.moveBookmarksLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveBookmarksLambda1(emit: (String) -> Unit): Unit {
    emit("bookmark")
  }

  private fun SqlPreparedStatement.moveListeningSessionsLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveListeningSessionsLambda1(emit: (String) -> Unit): Unit {
    emit("listening_session")
  }

  private fun SqlPreparedStatement.moveHistoryEventsLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveHistoryEventsLambda1(emit: (String) -> Unit): Unit {
    emit("history_event")
  }

  private fun SqlPreparedStatement.moveBookNotesLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveBookNotesLambda1(emit: (String) -> Unit): Unit {
    emit("book_note")
  }

  /**
   * Unlike the other move statements, both ids are nullable here, and a null binds SQL NULL.
   */
  private fun SqlPreparedStatement.moveBookCharactersLambda0(survivorId: Long?, loserId: Long?): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveBookCharactersLambda1(emit: (String) -> Unit): Unit {
    emit("book_character")
  }

  private fun SqlPreparedStatement.moveListeningEventsLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveListeningEventsLambda1(emit: (String) -> Unit): Unit {
    emit("listening_event")
  }

  private fun SqlPreparedStatement.moveListItemsLambda0(survivorId: Long, loserId: Long): Unit {
    var index = 0
    bindLong(index++, survivorId)
    bindLong(index++, loserId)
  }

  private fun moveListItemsLambda1(emit: (String) -> Unit): Unit {
    emit("user_list_item")
  }

  private fun SqlPreparedStatement.deleteListItemsForBookLambda0(book_id: Long): Unit {
    var index = 0
    bindLong(index++, book_id)
  }

  private fun deleteListItemsForBookLambda1(emit: (String) -> Unit): Unit {
    emit("user_list_item")
  }

  private fun SqlPreparedStatement.deleteDailyStatsForBookLambda0(book_id: Long): Unit {
    var index = 0
    bindLong(index++, book_id)
  }

  private fun deleteDailyStatsForBookLambda1(emit: (String) -> Unit): Unit {
    emit("daily_listening_stats")
  }

  /**
   * id is bound last, after all seventeen state values. Flags such as isFinished, isQueued,
   * isWishlisted and isRead are passed as Long because SQLite has no boolean type. Nullable values
   * bind SQL NULL when null.
   */
  private fun SqlPreparedStatement.updateMergedBookStateLambda0(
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
    var index = 0
    bindString(index++, contentPath)
    bindLong(index++, positionMs)
    bindLong(index++, currentChapterIndex)
    bindLong(index++, isFinished)
    bindString(index++, status)
    bindLong(index++, lastPlayedAt)
    bindDouble(index++, playbackSpeed)
    bindString(index++, bookmarksJson)
    bindString(index++, notesJson)
    bindString(index++, charactersJson)
    bindString(index++, historyJson)
    bindString(index++, userTags)
    bindLong(index++, isQueued)
    bindLong(index++, isWishlisted)
    bindLong(index++, isRead)
    bindString(index++, equalizerJson)
    bindLong(index++, voiceBoost)
    bindLong(index++, id)
  }

  /**
   * Notifies "book" listeners, so the book select queries in this class re-run after this update.
   */
  private fun updateMergedBookStateLambda1(emit: (String) -> Unit): Unit {
    emit("book")
  }

  private inner class SelectBookByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Observers re-run this query whenever a mutation notifies the "book" table, as
     * updateMergedBookState does.
     */
    public override fun addListener(listener: Query.Listener): Unit {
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

    public override fun toString(): String = "Book.sq:selectBookById"
  }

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
      bindString(0, content_path)
    }

    public override fun toString(): String = "Book.sq:selectBookByContentPath"
  }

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
}
