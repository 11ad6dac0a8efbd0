package com.draroren.librarian.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

// Write queries for books, their progress, bookmarks, history events, listening sessions and aliases,
// and the merge helpers that move rows from one book to another.
@StabilityInferred(parameters = 0)
public class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sets only the progress flag and updated_at. export_seq is left unchanged, unlike in
   * updateProgressFields.
   */
  public fun markProgressDirty(id: Long): QueryResult<Long> = driver.execute(583695327, """UPDATE book SET metadata_dirty_progress = 1, updated_at = strftime('%s','now') WHERE id = ?""", 1) {
        bindLong(0, id)
      }.also {
        // Only queries listening on "book" are re-run. Each write here notifies just the table it
        // touches.
        notifyQueries(583695327) {
            emit("book")
          }
      }

  /**
   * Clears only the progress flag. metadata_dirty is a separate column and is not touched here.
   */
  public fun markProgressClean(id: Long): QueryResult<Long> = driver.execute(582848086, """UPDATE book SET metadata_dirty_progress = 0, updated_at = strftime('%s','now') WHERE id = ?""", 1) {
        bindLong(0, id)
      }.also {
        notifyQueries(582848086) {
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
        bindLong(0, position_ms)
        // A null chapter index is bound as SQL NULL.
        bindLong(1, current_chapter_index)
        bindLong(2, is_finished)
        bindString(3, status)
        bindLong(4, last_played_at)
        bindLong(5, id)
      }.also {
        notifyQueries(-182329592) {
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
        bindString(1, title)
        bindString(2, author)
        bindLong(3, author_id)
        bindString(4, narrator)
        bindString(5, series)
        bindLong(6, series_id)
        bindString(7, series_number)
        bindString(8, genres)
        bindString(9, description)
        bindLong(10, duration)
        bindDouble(11, rating)
        bindLong(12, published_year)
        bindString(13, cover_url)
        bindString(14, download_url)
        bindLong(15, file_size)
        bindString(16, local_cover_path)
        bindString(17, date_added)
        bindLong(18, is_downloaded)
        bindString(19, content_path)
        bindLong(20, position_ms)
        bindLong(21, duration_ms)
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
        bindLong(41, metadata_dirty)
        bindLong(42, metadata_dirty_progress)
        bindString(43, user_tags)
        bindString(44, equalizer_settings_json)
        bindLong(45, voice_boost)
        bindString(46, backend_id)
        bindString(47, source_remote_id)
        bindLong(48, is_queued)
        bindLong(49, is_wishlisted)
        bindLong(50, queue_position)
        bindLong(51, is_read)
        bindString(52, combined_from_dirs_json)
        bindString(53, split_from_dir)
      }.also {
        notifyQueries(-1752400101) {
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
        notifyQueries(1280470315) {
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
        bindLong(0, is_downloaded)
        bindString(1, content_path)
        bindLong(2, id)
      }.also {
        notifyQueries(-525016398) {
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
        bindLong(0, api_id)
        bindLong(1, author_id)
        bindLong(2, series_id)
        bindLong(3, id)
      }.also {
        notifyQueries(-1510030519) {
          emit("book")
        }
      }

  /**
   * Only "book" listeners are notified. Queries over bookmarks, sessions or other tables that
   * refer to this id are not re-run by this call.
   */
  public fun deleteBook(id: Long): QueryResult<Long> = driver.execute(-953976563, """DELETE FROM book WHERE id = ?""", 1) {
        bindLong(0, id)
      }.also {
        notifyQueries(-953976563) {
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
        bindLong(0, book_id)
        bindLong(1, position_ms)
        bindLong(2, duration_ms)
        bindLong(3, last_updated)
        bindLong(4, is_finished)
        bindLong(5, current_chapter)
        bindLong(6, total_chapters)
      }.also {
        notifyQueries(1647765268) {
          emit("book_progress")
        }
      }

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
        notifyQueries(-253460376) {
          emit("bookmark")
        }
      }

  public fun deleteBookmark(id: Long): QueryResult<Long> = driver.execute(665399642, """DELETE FROM bookmark WHERE id = ?""", 1) {
        bindLong(0, id)
      }.also {
        notifyQueries(665399642) {
          emit("bookmark")
        }
      }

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
        bindDouble(3, playback_speed)
        bindLong(4, actual_duration)
        bindLong(5, adjusted_duration)
        bindString(6, book_title)
        bindString(7, book_author)
      }.also {
        notifyQueries(-63141235) {
          emit("listening_session")
        }
      }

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
        bindLong(2, timestamp)
        bindLong(3, position_ms)
        bindString(4, event_type)
        bindString(5, metadata)
      }.also {
        notifyQueries(97995928) {
          emit("history_event")
        }
      }

  public fun deleteHistoryEventById(id: String): QueryResult<Long> = driver.execute(-510349444, """DELETE FROM history_event WHERE id = ?""", 1) {
        bindString(0, id)
      }.also {
        notifyQueries(-510349444) {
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
        bindLong(0, book_id)
        bindLong(1, timestamp)
        bindLong(2, timestamp_)
      }.also {
        notifyQueries(2027739412) {
          emit("history_event")
        }
      }

  /**
   * OR REPLACE deletes a row that conflicts on a unique key and inserts this one. Inserting the
   * same alias again points it at the new book_id instead of failing.
   */
  public fun insertBookAlias(old_id: Long?, book_id: Long): QueryResult<Long> = driver.execute(692346869, """INSERT OR REPLACE INTO book_alias (old_id, book_id) VALUES (?, ?)""", 2) {
        bindLong(0, old_id)
        bindLong(1, book_id)
      }.also {
        notifyQueries(692346869) {
          emit("book_alias")
        }
      }

  /**
   * Each move helper is a separate statement. Only running them inside a transaction from
   * TransacterImpl makes a merge all-or-nothing.
   */
  public fun repointBookAliases(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-2006979279, """UPDATE book_alias SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-2006979279) {
          emit("book_alias")
        }
      }

  /**
   * Plain UPDATE: if any moved row breaks a constraint, the statement aborts and no bookmark is
   * moved. The same holds for sessions, history events and listening events.
   */
  public fun moveBookmarks(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-663579469, """UPDATE bookmark SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-663579469) {
          emit("bookmark")
        }
      }

  public fun moveListeningSessions(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-1391614162, """UPDATE listening_session SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-1391614162) {
          emit("listening_session")
        }
      }

  public fun moveHistoryEvents(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(306002563, """UPDATE history_event SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(306002563) {
          emit("history_event")
        }
      }

  /**
   * OR IGNORE skips any note whose move would break a uniqueness constraint. Such rows keep
   * loserId and stay with the losing book, and the rest are still moved.
   */
  public fun moveBookNotes(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(-691789810, """UPDATE OR IGNORE book_note SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(-691789810) {
          emit("book_note")
        }
      }

  public fun moveBookCharacters(survivorId: Long?, loserId: Long?): QueryResult<Long> {
    // A null id can only be matched with IS, so the statement text depends on the argument
    // and is executed without a cached identifier.
    val query = when(loserId) {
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
          notifyQueries(-895901379) {
            emit("book_character")
          }
        }
  }

  public fun moveListeningEvents(survivorId: Long, loserId: Long): QueryResult<Long> = driver.execute(1280059370, """UPDATE listening_event SET book_id = ? WHERE book_id = ?""", 2) {
        bindLong(0, survivorId)
        bindLong(1, loserId)
      }.also {
        notifyQueries(1280059370) {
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
        notifyQueries(349801592) {
          emit("user_list_item")
        }
      }

  /**
   * Deletes rather than moves. This also removes items that moveListItems left on the losing book.
   */
  public fun deleteListItemsForBook(book_id: Long): QueryResult<Long> = driver.execute(-464562348, """DELETE FROM user_list_item WHERE book_id = ?""", 1) {
        bindLong(0, book_id)
      }.also {
        notifyQueries(-464562348) {
          emit("user_list_item")
        }
      }

  public fun deleteDailyStatsForBook(book_id: Long): QueryResult<Long> = driver.execute(-565669176, """DELETE FROM daily_listening_stats WHERE book_id = ?""", 1) {
        bindLong(0, book_id)
      }.also {
        notifyQueries(-565669176) {
          emit("daily_listening_stats")
        }
      }
}
