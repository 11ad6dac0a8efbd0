/*
 * Reads and writes rows of the listening_event table through a SQLDelight SqlDriver, returning
 * lazy Query objects for reads and driver results for writes. Whole-row selects, and the
 * statistics query, come in two forms: a generic one that passes the cursor columns, in SELECT
 * order, to a caller-supplied mapper, and an overload that feeds that mapper into a fixed row
 * type. Selects with arguments are backed by private inner Query subclasses that keep the
 * arguments, listen on listening_event and rebuild the statement on each execute, while
 * argument-free selects use the Query factory with the same table name. Every write runs its
 * statement and then notifies listening_event, so each observed Query built here is told to
 * re-run. Sync progress lives in the sync_status text column, which the pending, failed and
 * statistics queries match against fixed literals.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so driver, notifyQueries and transaction handling come from the base
 * class; this class keeps no state of its own beyond that driver.
 */
class ListeningEventQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every event of one book in ascending timestamp_ms order, with each row turned into T
   * by mapper. The lambda reads columns by position 0 to 30, matching the SELECT list in
   * SelectEventsByBookIdQuery, so reordering either side silently shifts values between
   * parameters. Columns read with !! are the ones typed non-null here: id, book_id, event_type,
   * timestamp_ms, position_ms, manually_marked, device_id, timezone, sync_status, created_at and
   * event_origin. A NULL stored in any of these throws NullPointerException while mapping. Nothing
   * runs until the caller executes or observes the returned Query.
   */
  public fun <T : Any> selectEventsByBookId(book_id: Long, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectEventsByBookIdQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Maps each row straight into Listening_event by passing all 31 values through in column order.
   * Inside the lambda the row's book column is named book_id_, so it does not shadow book_id, the
   * argument that is bound into the WHERE clause.
   */
  public fun selectEventsByBookId(book_id: Long): Query<Listening_event> = selectEventsByBookId(book_id) { id, book_id_, event_type, timestamp_ms, position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns at most value events of one book, newest first, because the SQL sorts by timestamp_ms
   * DESC before applying LIMIT. For example, with events at 100, 200, 300 and 400 and value = 2,
   * the rows come back as 400 and then 300. SQLite treats a negative LIMIT as no limit, so value =
   * -1 returns every event of the book, still newest first, and value = 0 returns no rows.
   */
  public fun <T : Any> selectEventsByBookIdLimit(
    book_id: Long,
    value: Long,
    mapper: (
      id: String,
      book_id: Long,
      event_type: String,
      timestamp_ms: Long,
      position_ms: Long,
      playback_speed: Double?,
      chapter_index: Long?,
      chapter_name: String?,
      bookmark_id: String?,
      bookmark_note: String?,
      manually_marked: Long,
      completion_count: Long?,
      session_duration_ms: Long?,
      adjusted_duration_ms: Long?,
      pause_count: Long?,
      book_path: String?,
      fallback_title: String?,
      fallback_author: String?,
      fallback_series: String?,
      fallback_series_number: String?,
      skin_id: String?,
      theme_id: String?,
      platform: String?,
      device_id: String,
      timezone: String,
      sync_status: String,
      created_at: Long,
      synced_at: Long?,
      event_origin: String,
      migrated_from: String?,
      migration_source_id: String?,
    ) -> T,
  ): Query<T> = SelectEventsByBookIdLimitQuery(book_id, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the limited per-book query. value_ is bound as the LIMIT, so the same
   * newest-first order and the same handling of zero and negative limits apply.
   */
  public fun selectEventsByBookIdLimit(book_id: Long, value_: Long): Query<Listening_event> =
      selectEventsByBookIdLimit(book_id, value_) { id, book_id_, event_type, timestamp_ms, position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns events from every book whose timestamp_ms is at or after the given value, oldest
   * first. The bound is inclusive: with timestamp_ms = 1000, an event stamped exactly 1000 is
   * included and one at 999 is not. Column order and null handling are the same as in the other
   * whole-row selects, so changing the SELECT list means changing every one of these lambdas
   * together.
   */
  public fun <T : Any> selectEventsSince(timestamp_ms: Long, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectEventsSinceQuery(timestamp_ms) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the since-query. The row's own timestamp is named timestamp_ms_ inside
   * the lambda, so the outer timestamp_ms keeps meaning the lower bound.
   */
  public fun selectEventsSince(timestamp_ms: Long): Query<Listening_event> =
      selectEventsSince(timestamp_ms) { id, book_id, event_type, timestamp_ms_, position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms_,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns events whose timestamp_ms lies between the two arguments, oldest first. SQL BETWEEN
   * includes both ends, so timestamp_ms = 1000 and timestamp_ms_ = 2000 match events at 1000 and
   * at 2000. The arguments are bound in the order given with no swapping, so passing 2000 and then
   * 1000 matches no rows at all.
   */
  public fun <T : Any> selectEventsInRange(
    timestamp_ms: Long,
    timestamp_ms_: Long,
    mapper: (
      id: String,
      book_id: Long,
      event_type: String,
      timestamp_ms: Long,
      position_ms: Long,
      playback_speed: Double?,
      chapter_index: Long?,
      chapter_name: String?,
      bookmark_id: String?,
      bookmark_note: String?,
      manually_marked: Long,
      completion_count: Long?,
      session_duration_ms: Long?,
      adjusted_duration_ms: Long?,
      pause_count: Long?,
      book_path: String?,
      fallback_title: String?,
      fallback_author: String?,
      fallback_series: String?,
      fallback_series_number: String?,
      skin_id: String?,
      theme_id: String?,
      platform: String?,
      device_id: String,
      timezone: String,
      sync_status: String,
      created_at: Long,
      synced_at: Long?,
      event_origin: String,
      migrated_from: String?,
      migration_source_id: String?,
    ) -> T,
  ): Query<T> = SelectEventsInRangeQuery(timestamp_ms, timestamp_ms_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the range query. The row timestamp is named timestamp_ms__ because
   * timestamp_ms and timestamp_ms_ already name the lower and upper bounds.
   */
  public fun selectEventsInRange(timestamp_ms: Long, timestamp_ms_: Long): Query<Listening_event>
      = selectEventsInRange(timestamp_ms, timestamp_ms_) { id, book_id, event_type,
      timestamp_ms__, position_ms, playback_speed, chapter_index, chapter_name, bookmark_id,
      bookmark_note, manually_marked, completion_count, session_duration_ms, adjusted_duration_ms,
      pause_count, book_path, fallback_title, fallback_author, fallback_series,
      fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status,
      created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms__,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Applies the same inclusive BETWEEN range as selectEventsInRange, narrowed to one book_id,
   * oldest first. Three values are bound in this order: book_id, lower bound, upper bound.
   * SelectEventsInRangeForBookQuery must bind them in exactly that sequence to line up with the
   * placeholders, because all three are Long and a swap would raise no type error.
   */
  public fun <T : Any> selectEventsInRangeForBook(
    book_id: Long,
    timestamp_ms: Long,
    timestamp_ms_: Long,
    mapper: (
      id: String,
      book_id: Long,
      event_type: String,
      timestamp_ms: Long,
      position_ms: Long,
      playback_speed: Double?,
      chapter_index: Long?,
      chapter_name: String?,
      bookmark_id: String?,
      bookmark_note: String?,
      manually_marked: Long,
      completion_count: Long?,
      session_duration_ms: Long?,
      adjusted_duration_ms: Long?,
      pause_count: Long?,
      book_path: String?,
      fallback_title: String?,
      fallback_author: String?,
      fallback_series: String?,
      fallback_series_number: String?,
      skin_id: String?,
      theme_id: String?,
      platform: String?,
      device_id: String,
      timezone: String,
      sync_status: String,
      created_at: Long,
      synced_at: Long?,
      event_origin: String,
      migrated_from: String?,
      migration_source_id: String?,
    ) -> T,
  ): Query<T> = SelectEventsInRangeForBookQuery(book_id, timestamp_ms, timestamp_ms_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Maps the per-book range rows into Listening_event. book_id_ and timestamp_ms__ hold the row's
   * values, kept apart from the book filter and the two bounds passed in.
   */
  public fun selectEventsInRangeForBook(
    book_id: Long,
    timestamp_ms: Long,
    timestamp_ms_: Long,
  ): Query<Listening_event> = selectEventsInRangeForBook(book_id, timestamp_ms, timestamp_ms_) { id,
      book_id_, event_type, timestamp_ms__, position_ms, playback_speed, chapter_index,
      chapter_name, bookmark_id, bookmark_note, manually_marked, completion_count,
      session_duration_ms, adjusted_duration_ms, pause_count, book_path, fallback_title,
      fallback_author, fallback_series, fallback_series_number, skin_id, theme_id, platform,
      device_id, timezone, sync_status, created_at, synced_at, event_origin, migrated_from,
      migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type,
      timestamp_ms__,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns every event whose event_type equals the given string, newest first, across all books.
   * Matching is plain SQL equality, which is case-sensitive for text under SQLite's default
   * collation. An unknown or misspelled type yields an empty result rather than an error.
   */
  public fun <T : Any> selectEventsByType(event_type: String, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectEventsByTypeQuery(event_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the type query. event_type_ is the row's column, distinct from the
   * event_type filter argument.
   */
  public fun selectEventsByType(event_type: String): Query<Listening_event> =
      selectEventsByType(event_type) { id, book_id, event_type_, timestamp_ms, position_ms,
      playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked,
      completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path,
      fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id,
      theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin,
      migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type_,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns the events of one type for one book, newest first. No LIMIT is applied, so every
   * matching event is returned and the first row is the most recent one.
   */
  public fun <T : Any> selectEventsByTypeForBook(
    book_id: Long,
    event_type: String,
    mapper: (
      id: String,
      book_id: Long,
      event_type: String,
      timestamp_ms: Long,
      position_ms: Long,
      playback_speed: Double?,
      chapter_index: Long?,
      chapter_name: String?,
      bookmark_id: String?,
      bookmark_note: String?,
      manually_marked: Long,
      completion_count: Long?,
      session_duration_ms: Long?,
      adjusted_duration_ms: Long?,
      pause_count: Long?,
      book_path: String?,
      fallback_title: String?,
      fallback_author: String?,
      fallback_series: String?,
      fallback_series_number: String?,
      skin_id: String?,
      theme_id: String?,
      platform: String?,
      device_id: String,
      timezone: String,
      sync_status: String,
      created_at: Long,
      synced_at: Long?,
      event_origin: String,
      migrated_from: String?,
      migration_source_id: String?,
    ) -> T,
  ): Query<T> = SelectEventsByTypeForBookQuery(book_id, event_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the per-book type query. Both filter values are passed through
   * unchanged and bound as book_id and then event_type.
   */
  public fun selectEventsByTypeForBook(book_id: Long, event_type: String): Query<Listening_event> =
      selectEventsByTypeForBook(book_id, event_type) { id, book_id_, event_type_, timestamp_ms,
      position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note,
      manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count,
      book_path, fallback_title, fallback_author, fallback_series, fallback_series_number,
      skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at,
      event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type_,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns every event whose sync_status is the literal PENDING_SYNC, ordered by created_at
   * rather than timestamp_ms, so rows come out in the order they were written locally even when
   * their playback times differ. The query takes no arguments, so it is built with the Query
   * factory, and the table array listening_event is what links it to notifications from the writes
   * below. A row whose status was set through updateSyncStatus to any other spelling never appears
   * here.
   */
  public fun <T : Any> selectPendingSyncEvents(mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = Query(-40_265_024, arrayOf("listening_event"), driver, "ListeningEvent.sq",
      "selectPendingSyncEvents",
      """
  |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
  |WHERE sync_status = 'PENDING_SYNC'
  |ORDER BY created_at ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the pending-sync query. The generic overload takes no arguments, so
   * the lambda parameters keep their plain column names.
   */
  public fun selectPendingSyncEvents(): Query<Listening_event> = selectPendingSyncEvents { id,
      book_id, event_type, timestamp_ms, position_ms, playback_speed, chapter_index, chapter_name,
      bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms,
      adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series,
      fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status,
      created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns the pending queue in batches: the same PENDING_SYNC filter and created_at ascending
   * order, limited to the value oldest rows. Marking a batch with markEventsAsSynced or
   * markEventAsSyncFailed changes their sync_status and removes them from this result, so the next
   * call returns the rows after them. For example, with five pending events and value = 2, three
   * calls return two, two and one rows if each batch is marked before the next call.
   */
  public fun <T : Any> selectPendingSyncEventsWithLimit(value: Long, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectPendingSyncEventsWithLimitQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the batched pending query. value_ is bound as the LIMIT.
   */
  public fun selectPendingSyncEventsWithLimit(value_: Long): Query<Listening_event>
      = selectPendingSyncEventsWithLimit(value_) { id, book_id, event_type, timestamp_ms,
      position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note,
      manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count,
      book_path, fallback_title, fallback_author, fallback_series, fallback_series_number,
      skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at,
      event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns every event whose sync_status is SYNC_FAILED, oldest created_at first, with no limit.
   * markEventAsSyncFailed is the write here that puts rows into this set. updateSyncStatus can
   * take them back out, for instance by setting PENDING_SYNC so the pending queries pick them up
   * again.
   */
  public fun <T : Any> selectFailedSyncEvents(mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = Query(-2_146_142_500, arrayOf("listening_event"), driver,
      "ListeningEvent.sq", "selectFailedSyncEvents",
      """
  |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
  |WHERE sync_status = 'SYNC_FAILED'
  |ORDER BY created_at ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the failed-sync query, built on the argument-free generic overload.
   */
  public fun selectFailedSyncEvents(): Query<Listening_event> = selectFailedSyncEvents { id, book_id,
      event_type, timestamp_ms, position_ms, playback_speed, chapter_index, chapter_name,
      bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms,
      adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series,
      fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status,
      created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Looks up events by id with the same column layout as the other whole-row selects. An unknown
   * id gives a Query with zero rows. Whether more than one row can match depends on constraints
   * that this class neither creates nor checks.
   */
  public fun <T : Any> selectEventById(id: String, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectEventByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the id lookup. The row's id is named id_ so that the outer id remains
   * the value bound into the WHERE clause.
   */
  public fun selectEventById(id: String): Query<Listening_event> = selectEventById(id) { id_,
      book_id, event_type, timestamp_ms, position_ms, playback_speed, chapter_index, chapter_name,
      bookmark_id, bookmark_note, manually_marked, completion_count, session_duration_ms,
      adjusted_duration_ms, pause_count, book_path, fallback_title, fallback_author, fallback_series,
      fallback_series_number, skin_id, theme_id, platform, device_id, timezone, sync_status,
      created_at, synced_at, event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id_,
      book_id,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Runs SELECT COUNT(*) > 0, which returns exactly one row holding 0 or 1 whatever id is given.
   * getBoolean therefore never meets a missing row, the !! holds, and an unknown id yields false
   * rather than an empty result.
   */
  public fun eventExists(id: String): Query<Boolean> = EventExistsQuery(id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Given candidate ids, returns the subset already stored, one String per matching row. Each
   * element of the collection gets its own placeholder, so three ids produce IN (?, ?, ?) and
   * three bound strings. Duplicates in the input do not duplicate output, since IN only tests
   * membership. Because the SQL text depends on the collection size, the backing query runs with a
   * null identifier.
   */
  public fun selectExistingEventIds(id: Collection<String>): Query<String> =
      SelectExistingEventIdsQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts all events of one book. COUNT(*) returns one row even when the book has no events,
   * giving 0, so the !! on column 0 cannot fail.
   */
  public fun countEventsForBook(book_id: Long): Query<Long> = CountEventsForBookQuery(book_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts events of one exact event_type across all books. Like the other counts here it always
   * returns one row, with 0 for an unknown type.
   */
  public fun countEventsByType(event_type: String): Query<Long> =
      CountEventsByTypeQuery(event_type) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the newest event of one book by timestamp_ms, or no row if the book has none. When two
   * events share the top timestamp, SQL leaves their order open, so which of them comes back is
   * not fixed.
   */
  public fun <T : Any> selectLatestEventForBook(book_id: Long, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectLatestEventForBookQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the latest-event query. book_id_ is the row's column, kept apart from
   * the book_id filter.
   */
  public fun selectLatestEventForBook(book_id: Long): Query<Listening_event> =
      selectLatestEventForBook(book_id) { id, book_id_, event_type, timestamp_ms, position_ms,
      playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked,
      completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path,
      fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id,
      theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin,
      migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Returns only the SESSION_START and SESSION_END events of one book, oldest first, so starts and
   * ends interleave in time order; for example a start at 100, an end at 500 and a start at 900
   * come back in exactly that order. Other start-like types such as PLAY_START are left out here,
   * even though selectBooksStarted counts them as a start.
   */
  public fun <T : Any> selectSessionEventsForBook(book_id: Long, mapper: (
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ) -> T): Query<T> = SelectSessionEventsForBookQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  public fun selectSessionEventsForBook(book_id: Long): Query<Listening_event> =
      selectSessionEventsForBook(book_id) { id, book_id_, event_type, timestamp_ms, position_ms,
      playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note, manually_marked,
      completion_count, session_duration_ms, adjusted_duration_ms, pause_count, book_path,
      fallback_title, fallback_author, fallback_series, fallback_series_number, skin_id,
      theme_id, platform, device_id, timezone, sync_status, created_at, synced_at, event_origin,
      migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id_,
      event_type,
      timestamp_ms,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Sums the listening time of one book over its SESSION_END events only, using the same per-row
   * rule as selectTotalListeningTime. The total is read with getDouble, which converts SQLite's
   * numeric result to a Double.
   */
  public fun selectTotalListeningTimeForBook(book_id: Long): Query<Double> =
      SelectTotalListeningTimeForBookQuery(book_id) { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Sums listening time over every SESSION_END event. Each row contributes adjusted_duration_ms
   * when it is positive; otherwise session_duration_ms divided by playback_speed when both are
   * positive, with a missing or non-positive speed treated as 1.0 and the quotient truncated by
   * the CAST; otherwise 0. For example, rows (adjusted 30000), (session 60000, speed 1.5) and
   * (session 45000, speed NULL) give 30000 + 40000 + 45000 = 115000. A session of 1000 at speed
   * 3.0 gives 333.33, cast to 333. Events of any other type are ignored even if they carry
   * durations.
   */
  public fun selectTotalListeningTime(): Query<Double> = Query(-1_406_624_337,
      arrayOf("listening_event"), driver, "ListeningEvent.sq", "selectTotalListeningTime",
      """
  |SELECT COALESCE(SUM(
  |    CASE
  |        WHEN adjusted_duration_ms IS NOT NULL AND adjusted_duration_ms > 0 THEN adjusted_duration_ms
  |        WHEN session_duration_ms IS NOT NULL AND session_duration_ms > 0 THEN
  |            CAST(session_duration_ms / CASE WHEN playback_speed IS NOT NULL AND playback_speed > 0 THEN playback_speed ELSE 1.0 END AS INTEGER)
  |        ELSE 0
  |    END
  |), 0) AS total_time
  |FROM listening_event
  |WHERE event_type = 'SESSION_END'
  """.trimMargin()) { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Lists each book_id that has at least one BOOK_START, PLAY_START or SESSION_START event, once
   * per book because of DISTINCT, in no set order. A book whose only events are of other types,
   * such as bookmarks, does not appear.
   */
  public fun selectBooksStarted(): Query<Long> = Query(-1_675_512_030, arrayOf("listening_event"),
      driver, "ListeningEvent.sq", "selectBooksStarted",
      """
  |SELECT DISTINCT book_id FROM listening_event
  |WHERE event_type IN ('BOOK_START', 'PLAY_START', 'SESSION_START')
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists books with a BOOK_FINISH or a BOOK_MARK_COMPLETE event without looking at
   * manually_marked, so the result covers selectBooksFinishedByListening plus every book with a
   * mark-complete event. A book with both kinds of event appears once.
   */
  public fun selectBooksFinished(): Query<Long> = Query(1_903_238_641, arrayOf("listening_event"),
      driver, "ListeningEvent.sq", "selectBooksFinished",
      """
  |SELECT DISTINCT book_id FROM listening_event
  |WHERE event_type IN ('BOOK_FINISH', 'BOOK_MARK_COMPLETE')
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists books with a BOOK_FINISH event only; books that were only marked complete are left out.
   */
  public fun selectBooksFinishedByListening(): Query<Long> = Query(1_415_708_531,
      arrayOf("listening_event"), driver, "ListeningEvent.sq", "selectBooksFinishedByListening",
      """
  |SELECT DISTINCT book_id FROM listening_event
  |WHERE event_type = 'BOOK_FINISH'
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists books with a BOOK_MARK_COMPLETE event whose manually_marked equals 1. The test is exact
   * equality, so a mark-complete row stored with manually_marked 0 or 2 is left out here while
   * still counting in selectBooksFinished.
   */
  public fun selectManuallyMarkedBooks(): Query<Long> = Query(1_280_727_296,
      arrayOf("listening_event"), driver, "ListeningEvent.sq", "selectManuallyMarkedBooks",
      """
  |SELECT DISTINCT book_id FROM listening_event
  |WHERE event_type = 'BOOK_MARK_COMPLETE' AND manually_marked = 1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every row in the table regardless of type or sync state; one row always comes back,
   * holding 0 when the table is empty.
   */
  public fun countAllEvents(): Query<Long> = Query(1_181_220_570, arrayOf("listening_event"),
      driver, "ListeningEvent.sq", "countAllEvents",
      "SELECT COUNT(*) FROM listening_event") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Finds the most recent PLAY_START, PLAY_RESUME or SESSION_START event strictly before
   * timestamp_ms, across all books and devices, or no row if none exists. The comparison is
   * strict: with timestamp_ms = 5000, an event at 5000 is skipped and one at 4999 can match. The
   * query looks only at these three types, so it does not consider whether any later event of
   * another type followed the match.
   */
  public fun <T : Any> selectLastOpenPlaybackEventBefore(
    timestamp_ms: Long,
    mapper: (
      id: String,
      book_id: Long,
      event_type: String,
      timestamp_ms: Long,
      position_ms: Long,
      playback_speed: Double?,
      chapter_index: Long?,
      chapter_name: String?,
      bookmark_id: String?,
      bookmark_note: String?,
      manually_marked: Long,
      completion_count: Long?,
      session_duration_ms: Long?,
      adjusted_duration_ms: Long?,
      pause_count: Long?,
      book_path: String?,
      fallback_title: String?,
      fallback_author: String?,
      fallback_series: String?,
      fallback_series_number: String?,
      skin_id: String?,
      theme_id: String?,
      platform: String?,
      device_id: String,
      timezone: String,
      sync_status: String,
      created_at: Long,
      synced_at: Long?,
      event_origin: String,
      migrated_from: String?,
      migration_source_id: String?,
    ) -> T,
  ): Query<T> = SelectLastOpenPlaybackEventBeforeQuery(timestamp_ms) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)
    )
  }

  /**
   * Listening_event form of the last-open-event query. timestamp_ms_ is the row's value, while
   * timestamp_ms is the exclusive upper bound passed in.
   */
  public fun selectLastOpenPlaybackEventBefore(timestamp_ms: Long): Query<Listening_event> =
      selectLastOpenPlaybackEventBefore(timestamp_ms) { id, book_id, event_type, timestamp_ms_,
          position_ms, playback_speed, chapter_index, chapter_name, bookmark_id, bookmark_note,
          manually_marked, completion_count, session_duration_ms, adjusted_duration_ms, pause_count,
          book_path, fallback_title, fallback_author, fallback_series, fallback_series_number,
          skin_id, theme_id, platform, device_id, timezone, sync_status, created_at, synced_at,
          event_origin, migrated_from, migration_source_id ->
    Listening_event(
      id,
      book_id,
      event_type,
      timestamp_ms_,
      position_ms,
      playback_speed,
      chapter_index,
      chapter_name,
      bookmark_id,
      bookmark_note,
      manually_marked,
      completion_count,
      session_duration_ms,
      adjusted_duration_ms,
      pause_count,
      book_path,
      fallback_title,
      fallback_author,
      fallback_series,
      fallback_series_number,
      skin_id,
      theme_id,
      platform,
      device_id,
      timezone,
      sync_status,
      created_at,
      synced_at,
      event_origin,
      migrated_from,
      migration_source_id
    )
  }

  /**
   * Computes table-wide statistics as one row. COUNT never returns NULL, so the first three
   * columns use !!, while MIN, MAX and SUM return NULL on an empty table, which is why
   * earliest_event through migrated_count are nullable. With rows present, each SUM(CASE ...)
   * counts matching rows: statuses SYNCED, SYNCED and SYNC_FAILED give synced_count 2,
   * pending_count 0 and failed_count 1. A status other than the three literals counts in
   * total_events but in none of the status sums. migrated_count counts rows with any non-null
   * migrated_from.
   */
  public fun <T : Any> selectEventStats(mapper: (
    total_events: Long,
    books_with_events: Long,
    unique_devices: Long,
    earliest_event: Long?,
    latest_event: Long?,
    synced_count: Long?,
    pending_count: Long?,
    failed_count: Long?,
    migrated_count: Long?,
  ) -> T): Query<T> = Query(-1_227_385_456, arrayOf("listening_event"), driver,
      "ListeningEvent.sq", "selectEventStats",
      """
  |SELECT
  |    COUNT(*) AS total_events,
  |    COUNT(DISTINCT book_id) AS books_with_events,
  |    COUNT(DISTINCT device_id) AS unique_devices,
  |    MIN(timestamp_ms) AS earliest_event,
  |    MAX(timestamp_ms) AS latest_event,
  |    SUM(CASE WHEN sync_status = 'SYNCED' THEN 1 ELSE 0 END) AS synced_count,
  |    SUM(CASE WHEN sync_status = 'PENDING_SYNC' THEN 1 ELSE 0 END) AS pending_count,
  |    SUM(CASE WHEN sync_status = 'SYNC_FAILED' THEN 1 ELSE 0 END) AS failed_count,
  |    SUM(CASE WHEN migrated_from IS NOT NULL THEN 1 ELSE 0 END) AS migrated_count
  |FROM listening_event
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  /**
   * Wraps the statistics row in SelectEventStats, passing the nine values in the same order the
   * SQL defines them.
   */
  public fun selectEventStats(): Query<SelectEventStats> = selectEventStats { total_events,
      books_with_events, unique_devices, earliest_event, latest_event, synced_count, pending_count,
      failed_count, migrated_count ->
    SelectEventStats(
      total_events,
      books_with_events,
      unique_devices,
      earliest_event,
      latest_event,
      synced_count,
      pending_count,
      failed_count,
      migrated_count
    )
  }

  // Counts session starts with no matching session end on the same book and device within four hours.
  public fun selectOrphanedSessionCount(): Query<Long> = Query(1_655_661_195,
      arrayOf("listening_event"), driver, "ListeningEvent.sq", "selectOrphanedSessionCount",
      """
  |SELECT COUNT(*) FROM listening_event AS s
  |WHERE s.event_type = 'SESSION_START'
  |AND NOT EXISTS (
  |    SELECT 1 FROM listening_event AS e
  |    WHERE e.event_type = 'SESSION_END'
  |    AND e.book_id = s.book_id
  |    AND e.device_id = s.device_id
  |    AND e.timestamp_ms > s.timestamp_ms
  |    AND e.timestamp_ms <= s.timestamp_ms + 14400000
  |)
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes one event with all 31 columns supplied by the caller, including sync_status, created_at
   * and synced_at; this method fills in no defaults or timestamps of its own. Nullable values
   * passed as null are stored as SQL NULL. The method opens no transaction, so several inserts
   * become atomic only when the caller wraps them in transaction from the Transacter.
   */
  public fun insertEvent(
    id: String,
    book_id: Long,
    event_type: String,
    timestamp_ms: Long,
    position_ms: Long,
    playback_speed: Double?,
    chapter_index: Long?,
    chapter_name: String?,
    bookmark_id: String?,
    bookmark_note: String?,
    manually_marked: Long,
    completion_count: Long?,
    session_duration_ms: Long?,
    adjusted_duration_ms: Long?,
    pause_count: Long?,
    book_path: String?,
    fallback_title: String?,
    fallback_author: String?,
    fallback_series: String?,
    fallback_series_number: String?,
    skin_id: String?,
    theme_id: String?,
    platform: String?,
    device_id: String,
    timezone: String,
    sync_status: String,
    created_at: Long,
    synced_at: Long?,
    event_origin: String,
    migrated_from: String?,
    migration_source_id: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE turns a constraint clash into a replacement: if the new row would break a
    // UNIQUE or PRIMARY KEY constraint, SQLite deletes the conflicting row and inserts this one in
    // full. Every column is then taken from the arguments, so re-inserting an event that was
    // already SYNCED with sync_status PENDING_SYNC puts it back into the pending queue and sets
    // synced_at to whatever was passed. The count 31 must equal both the number of ? placeholders
    // and the number of bind calls below.
    val result = driver.execute(-1_496_278_862,
        """
        |INSERT OR REPLACE INTO listening_event (
        |    id, book_id, event_type, timestamp_ms, position_ms,
        |    playback_speed, chapter_index, chapter_name,
        |    bookmark_id, bookmark_note,
        |    manually_marked, completion_count,
        |    session_duration_ms, adjusted_duration_ms, pause_count,
        |    book_path, fallback_title, fallback_author, fallback_series, fallback_series_number,
        |    skin_id, theme_id, platform,
        |    device_id, timezone, sync_status, created_at, synced_at, event_origin,
        |    migrated_from, migration_source_id
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 31) {
          // parameterIndex starts at 0 and advances after each bind, so the bind calls must follow
          // the INSERT column list exactly; swapping two binds of the same type would store values
          // in the wrong columns with no error.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, event_type)
          bindLong(parameterIndex++, timestamp_ms)
          bindLong(parameterIndex++, position_ms)
          // playback_speed is nullable, and the nullable bind calls take null and bind SQL NULL,
          // so a missing speed is stored as NULL rather than 0, which the listening-time sums then
          // treat as 1.0.
          bindDouble(parameterIndex++, playback_speed)
          bindLong(parameterIndex++, chapter_index)
          bindString(parameterIndex++, chapter_name)
          bindString(parameterIndex++, bookmark_id)
          bindString(parameterIndex++, bookmark_note)
          // manually_marked is a non-null Long, so every row stores a number here;
          // selectManuallyMarkedBooks counts a row only when that number is exactly 1.
          bindLong(parameterIndex++, manually_marked)
          bindLong(parameterIndex++, completion_count)
          bindLong(parameterIndex++, session_duration_ms)
          bindLong(parameterIndex++, adjusted_duration_ms)
          bindLong(parameterIndex++, pause_count)
          bindString(parameterIndex++, book_path)
          bindString(parameterIndex++, fallback_title)
          bindString(parameterIndex++, fallback_author)
          bindString(parameterIndex++, fallback_series)
          bindString(parameterIndex++, fallback_series_number)
          bindString(parameterIndex++, skin_id)
          bindString(parameterIndex++, theme_id)
          bindString(parameterIndex++, platform)
          bindString(parameterIndex++, device_id)
          bindString(parameterIndex++, timezone)
          // sync_status is stored exactly as given; the queries in this class recognise only the
          // literals PENDING_SYNC, SYNC_FAILED and SYNCED.
          bindString(parameterIndex++, sync_status)
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, synced_at)
          bindString(parameterIndex++, event_origin)
          bindString(parameterIndex++, migrated_from)
          bindString(parameterIndex++, migration_source_id)
        }

    // Runs only after the insert returns, so if execute throws no listener is notified. Emitting
    // listening_event reaches every Query in this class, since each one listens on that single
    // table. Inside a transaction opened through this Transacter, TransacterImpl holds the
    // notification until the transaction finishes.
    notifyQueries(-1_496_278_862) { emit ->
      emit("listening_event")
    }
    // The driver's QueryResult is returned unchanged to the caller.
    return result
  }

  /**
   * Sets one event to SYNCED and writes the given synced_at, which may be null. An unknown id
   * changes no rows, yet listeners are notified all the same, since the notification does not
   * depend on the outcome.
   */
  public fun markEventAsSynced(synced_at: Long?, id: String): QueryResult<Long> {
    val result = driver.execute(1_867_939_530,
        """
        |UPDATE listening_event
        |SET sync_status = 'SYNCED', synced_at = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          // synced_at is bound first because its placeholder comes before the id in the SQL; the
          // method's parameter order mirrors the placeholder order.
          bindLong(parameterIndex++, synced_at)
          bindString(parameterIndex++, id)
        }

    notifyQueries(1_867_939_530) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Marks a whole batch as SYNCED in one statement with one shared synced_at. createArguments
   * builds one placeholder per id, so three ids give WHERE id IN (?, ?, ?) and bind 1 + 3 = 4
   * values. An empty collection binds only synced_at. Ids not present in the table are simply not
   * matched.
   */
  public fun markEventsAsSynced(synced_at: Long?, id: Collection<String>): QueryResult<Long> {
    val idIndexes = createArguments(count = id.size)
    // The identifier is null because the SQL text changes with the collection size, so no single
    // fixed statement exists for this update.
    val result = driver.execute(null, """
        |UPDATE listening_event
        |SET sync_status = 'SYNCED', synced_at = ?
        |WHERE id IN $idIndexes
        """.trimMargin(), 1 + id.size) {
          var parameterIndex = 0
          bindLong(parameterIndex++, synced_at)
          // Ids are bound in iteration order starting right after synced_at; their order does not
          // affect IN, but their number must equal id.size, the count passed to execute.
          id.forEach { bindString(parameterIndex++, it) }
        }

    // Listeners are notified with a fixed identifier even though the statement ran with null; what
    // matters to observers is the emitted table name listening_event.
    notifyQueries(-2_090_106_559) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Sets one event to SYNC_FAILED without touching synced_at, so a row that was synced before
   * keeps its old synced_at. The row then leaves the pending queries, appears in
   * selectFailedSyncEvents and counts toward failed_count.
   */
  public fun markEventAsSyncFailed(id: String): QueryResult<Long> {
    val result = driver.execute(-1_708_727_032,
        """
        |UPDATE listening_event
        |SET sync_status = 'SYNC_FAILED'
        |WHERE id = ?
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }

    notifyQueries(-1_708_727_032) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Writes any status string to one event. The queries here match only PENDING_SYNC, SYNC_FAILED
   * and SYNCED, so any other value keeps the row out of all of them. synced_at is left unchanged,
   * so moving a SYNCED row back to PENDING_SYNC keeps its earlier synced_at.
   */
  public fun updateSyncStatus(sync_status: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1_708_899_995,
        """
        |UPDATE listening_event
        |SET sync_status = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          // Binding follows the SET-then-WHERE placeholder order: the status first, the id second.
          bindString(parameterIndex++, sync_status)
          bindString(parameterIndex++, id)
        }

    notifyQueries(-1_708_899_995) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Removes one event by id; an unknown id deletes nothing, and listeners are notified either way.
   */
  public fun deleteEventById(id: String): QueryResult<Long> {
    val result = driver.execute(-930_992_910,
        """DELETE FROM listening_event WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }

    notifyQueries(-930_992_910) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Removes every event of one book whatever its sync_status, so pending and failed events of that
   * book are dropped too.
   */
  public fun deleteEventsForBook(book_id: Long): QueryResult<Long> {
    val result = driver.execute(-891_859_873,
        """DELETE FROM listening_event WHERE book_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, book_id)
        }

    notifyQueries(-891_859_873) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Deletes every event with timestamp_ms strictly below the cutoff, whatever its sync_status, so
   * pending and failed events go along with synced ones. With a cutoff of 1000, an event at 999 is
   * deleted and one at 1000 is kept. Age is judged by timestamp_ms, not by created_at, so an old
   * event written recently is still removed.
   */
  public fun deleteEventsOlderThan(timestamp_ms: Long): QueryResult<Long> {
    val result = driver.execute(-935_693_662,
        """DELETE FROM listening_event WHERE timestamp_ms < ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, timestamp_ms)
        }

    notifyQueries(-935_693_662) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Uses the same strict cutoff as deleteEventsOlderThan, but removes only rows whose sync_status
   * is SYNCED; pending and failed events older than the cutoff stay in the table and keep
   * appearing in the sync queries.
   */
  public fun deleteSyncedEventsOlderThan(timestamp_ms: Long): QueryResult<Long> {
    val result = driver.execute(1_402_549_832,
        """DELETE FROM listening_event WHERE timestamp_ms < ? AND sync_status = 'SYNCED'""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, timestamp_ms)
        }

    notifyQueries(1_402_549_832) { emit ->
      emit("listening_event")
    }
    return result
  }

  /**
   * Keeps the book_id for selectEventsByBookId and rebuilds the statement on every execute,
   * binding the stored value. Because book_id is a val set at construction, one Query object
   * always targets the same book, and a different book needs a new Query.
   */
  private inner class SelectEventsByBookIdQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on listening_event, the only table each write in this class notifies,
     * so any insert, update or delete here marks this query as changed.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or a removed listener would stay registered
     * with the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * The mapper here is the one the Query base passes in for each run, separate from the row
     * mapper given to the constructor. The 1 after it is the parameter count and must match the
     * single ? in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_916_511_425,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ?
      |ORDER BY timestamp_ms ASC
      """.trimMargin(), mapper, 1) {
        // The driver binds by zero-based index, and book_id fills the only placeholder.
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
      }

    /**
     * Names the source file and query label, so a logged Query can be told apart from the others.
     */
    override fun toString(): String = "ListeningEvent.sq:selectEventsByBookId"
  }

  /**
   * Keeps both the book and the LIMIT; they are bound in that order because WHERE book_id = ?
   * comes before LIMIT ? in the SQL.
   */
  private inner class SelectEventsByBookIdLimitQuery<out T : Any>(
    public val book_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 631_123_900,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ?
      |ORDER BY timestamp_ms DESC
      |LIMIT ?
      """.trimMargin(), mapper, 2) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
        bindLong(parameterIndex++, value)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsByBookIdLimit"
  }

  /**
   * Keeps the inclusive lower bound for selectEventsSince; the same value is bound on every
   * execution.
   */
  private inner class SelectEventsSinceQuery<out T : Any>(
    public val timestamp_ms: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_491_645_334,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE timestamp_ms >= ?
      |ORDER BY timestamp_ms ASC
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, timestamp_ms)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsSince"
  }

  /**
   * Keeps both BETWEEN bounds: timestamp_ms fills the first ?, the lower end, and timestamp_ms_
   * the second, the upper end.
   */
  private inner class SelectEventsInRangeQuery<out T : Any>(
    public val timestamp_ms: Long,
    public val timestamp_ms_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * BETWEEN ? AND ? takes the bounds in order and includes both ends; 2 is the placeholder
     * count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_215_773_580,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE timestamp_ms BETWEEN ? AND ?
      |ORDER BY timestamp_ms ASC
      """.trimMargin(), mapper, 2) {
        var parameterIndex = 0
        bindLong(parameterIndex++, timestamp_ms)
        bindLong(parameterIndex++, timestamp_ms_)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsInRange"
  }

  /**
   * Keeps the book and both bounds; the SQL puts book_id = ? before BETWEEN, so binding starts
   * with the book.
   */
  private inner class SelectEventsInRangeForBookQuery<out T : Any>(
    public val book_id: Long,
    public val timestamp_ms: Long,
    public val timestamp_ms_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -224_438_210,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ? AND timestamp_ms BETWEEN ? AND ?
      |ORDER BY timestamp_ms ASC
      """.trimMargin(), mapper, 3) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
        bindLong(parameterIndex++, timestamp_ms)
        bindLong(parameterIndex++, timestamp_ms_)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsInRangeForBook"
  }

  /**
   * Keeps the event_type for an exact-match filter, with rows returned newest first.
   */
  private inner class SelectEventsByTypeQuery<out T : Any>(
    public val event_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_476_307_115,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE event_type = ?
      |ORDER BY timestamp_ms DESC
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindString(parameterIndex++, event_type)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsByType"
  }

  /**
   * Keeps the book and the type; they are bound as book_id and then event_type to match the WHERE
   * clause.
   */
  private inner class SelectEventsByTypeForBookQuery<out T : Any>(
    public val book_id: Long,
    public val event_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_012_468_163,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ? AND event_type = ?
      |ORDER BY timestamp_ms DESC
      """.trimMargin(), mapper, 2) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
        bindString(parameterIndex++, event_type)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventsByTypeForBook"
  }

  /**
   * Keeps only the LIMIT; the PENDING_SYNC filter is written into the SQL, so the single
   * placeholder is the limit.
   */
  private inner class SelectPendingSyncEventsWithLimitQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * Sorting by created_at ascending happens before LIMIT, so each batch holds the oldest pending
     * rows by write time rather than by playback time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_349_571_509,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE sync_status = 'PENDING_SYNC'
      |ORDER BY created_at ASC
      |LIMIT ?
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, value)
      }

    override fun toString(): String = "ListeningEvent.sq:selectPendingSyncEventsWithLimit"
  }

  /**
   * Keeps the id for the lookup; the SQL has no ORDER BY, so if several rows matched their order
   * would not be fixed.
   */
  private inner class SelectEventByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 2_038_114_497,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event WHERE id = ?
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindString(parameterIndex++, id)
      }

    override fun toString(): String = "ListeningEvent.sq:selectEventById"
  }

  /**
   * Keeps the id for the existence check, which returns one boolean row rather than the event
   * itself.
   */
  private inner class EventExistsQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * COUNT(*) > 0 makes SQLite return an integer 1 or 0, which eventExists reads with getBoolean
     * as true or false.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_659_403_033,
      sql = "SELECT COUNT(*) > 0 FROM listening_event WHERE id = ?", mapper, 1) {
        var parameterIndex = 0
        bindString(parameterIndex++, id)
      }

    override fun toString(): String = "ListeningEvent.sq:eventExists"
  }

  /**
   * Keeps the id collection and, unlike the other inner queries, gives execute a block body,
   * because the placeholder list has to be built from the collection's size each time the query
   * runs.
   */
  private inner class SelectExistingEventIdsQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments(count = 3) yields (?, ?, ?); building it inside execute keeps the
      // placeholders in step with id.size on every run.
      val idIndexes = createArguments(count = id.size)
      // Runs with a null identifier because the SQL text varies with the collection size, and
      // passes id.size as the parameter count.
      return driver.executeQuery(null,
          "SELECT id FROM listening_event WHERE id IN $idIndexes", mapper, id.size) {
        var parameterIndex = 0
        id.forEach { bindString(parameterIndex++, it) }
      }
    }

    override fun toString(): String = "ListeningEvent.sq:selectExistingEventIds"
  }

  /**
   * Keeps the book_id for the per-book count.
   */
  private inner class CountEventsForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 269_450_425,
      sql = "SELECT COUNT(*) FROM listening_event WHERE book_id = ?", mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
      }

    override fun toString(): String = "ListeningEvent.sq:countEventsForBook"
  }

  /**
   * Keeps the type for the per-type count.
   */
  private inner class CountEventsByTypeQuery<out T : Any>(
    public val event_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 179_664_362,
      sql = "SELECT COUNT(*) FROM listening_event WHERE event_type = ?", mapper, 1) {
        var parameterIndex = 0
        bindString(parameterIndex++, event_type)
      }

    override fun toString(): String = "ListeningEvent.sq:countEventsByType"
  }

  /**
   * Keeps the book for the newest-event lookup; LIMIT 1 is written into the SQL, so only book_id
   * is bound.
   */
  private inner class SelectLatestEventForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1_121_424_150,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ?
      |ORDER BY timestamp_ms DESC
      |LIMIT 1
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
      }

    override fun toString(): String = "ListeningEvent.sq:selectLatestEventForBook"
  }

  /**
   * Keeps the book; the two session types are written into the SQL, so book_id is the only bound
   * value.
   */
  private inner class SelectSessionEventsForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_076_646_574,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE book_id = ? AND event_type IN ('SESSION_START', 'SESSION_END')
      |ORDER BY timestamp_ms ASC
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
      }

    override fun toString(): String = "ListeningEvent.sq:selectSessionEventsForBook"
  }

  /**
   * Keeps the book for the total-time sum; the SESSION_END filter and the duration rules are fixed
   * in the SQL.
   */
  private inner class SelectTotalListeningTimeForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * CASE takes the first matching branch for each row, so a positive adjusted_duration_ms wins
     * even when session_duration_ms and playback_speed are also set, and a speed of 0 or below
     * falls back to dividing by 1.0. SUM over zero matching rows gives NULL, which COALESCE turns
     * into 0, so a book with no session ends reads as 0.0 and the !! in the caller cannot fail.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 755_938_979,
      sql = """
      |SELECT COALESCE(SUM(
      |    CASE
      |        WHEN adjusted_duration_ms IS NOT NULL AND adjusted_duration_ms > 0 THEN adjusted_duration_ms
      |        WHEN session_duration_ms IS NOT NULL AND session_duration_ms > 0 THEN
      |            CAST(session_duration_ms / CASE WHEN playback_speed IS NOT NULL AND playback_speed > 0 THEN playback_speed ELSE 1.0 END AS INTEGER)
      |        ELSE 0
      |    END
      |), 0) AS total_time
      |FROM listening_event
      |WHERE book_id = ? AND event_type = 'SESSION_END'
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, book_id)
      }

    override fun toString(): String = "ListeningEvent.sq:selectTotalListeningTimeForBook"
  }

  /**
   * Keeps the exclusive upper bound; the three event types and LIMIT 1 are written into the SQL.
   */
  private inner class SelectLastOpenPlaybackEventBeforeQuery<out T : Any>(
    public val timestamp_ms: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("listening_event", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("listening_event", listener = listener)
    }

    /**
     * Sorting by timestamp_ms DESC and taking LIMIT 1 picks the latest qualifying row; among rows
     * with equal timestamps the choice is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 558_046_067,
      sql = """
      |SELECT listening_event.id, listening_event.book_id, listening_event.event_type, listening_event.timestamp_ms, listening_event.position_ms, listening_event.playback_speed, listening_event.chapter_index, listening_event.chapter_name, listening_event.bookmark_id, listening_event.bookmark_note, listening_event.manually_marked, listening_event.completion_count, listening_event.session_duration_ms, listening_event.adjusted_duration_ms, listening_event.pause_count, listening_event.book_path, listening_event.fallback_title, listening_event.fallback_author, listening_event.fallback_series, listening_event.fallback_series_number, listening_event.skin_id, listening_event.theme_id, listening_event.platform, listening_event.device_id, listening_event.timezone, listening_event.sync_status, listening_event.created_at, listening_event.synced_at, listening_event.event_origin, listening_event.migrated_from, listening_event.migration_source_id FROM listening_event
      |WHERE event_type IN ('PLAY_START', 'PLAY_RESUME', 'SESSION_START')
      |  AND timestamp_ms < ?
      |ORDER BY timestamp_ms DESC
      |LIMIT 1
      """.trimMargin(), mapper, 1) {
        var parameterIndex = 0
        bindLong(parameterIndex++, timestamp_ms)
      }

    override fun toString(): String = "ListeningEvent.sq:selectLastOpenPlaybackEventBefore"
  }
}
