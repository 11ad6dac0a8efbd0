/*
 * Reads and writes history_entry rows through one SqlDriver. The writes, upsertEntry and
 * markMessageRead, each run a statement and then emit the table name "history_entry". Both query
 * classes register their listeners under that same name, so any Query returned by selectHistory or
 * countUnreadMessages re-executes after either write. Every statement binds its arguments in the
 * order of its SQL placeholders, and selectHistory maps cursor columns by position.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.Any
import kotlin.Long
import kotlin.String

/**
 * Queries over history_entry, the local copy of community messages and recommendations (written
 * by hand in the SQLDelight-generated style).
 */
public class CommunityHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 13 follow the SELECT list in SelectHistoryQuery, so reordering either side
   * hands fields to the wrong parameters. Only the six NOT NULL columns use !!; the nullable ones
   * pass through as null.
   */
  public fun <T : Any> selectHistory(
    server_key: String,
    direction: String,
    mapper: (
      server_key: String,
      kind: String,
      direction: String,
      remote_id: Long,
      created_at: Long,
      subject: String?,
      body: String,
      counterpart_id: Long?,
      counterpart_name: String?,
      book_id: Long?,
      book_title: String?,
      read_at: Long?,
      reaction: String?,
      reply: String?,
    ) -> T,
  ): Query<T> = SelectHistoryQuery(server_key, direction) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Same query, mapping each row straight into History_entry.
   */
  public fun selectHistory(server_key: String, direction: String): Query<History_entry> =
      selectHistory(server_key, direction, ::History_entry)

  /**
   * Counts received messages with no read_at for one server. COUNT(*) always yields exactly one
   * row, so getLong(0)!! never meets an empty cursor, and with no matches it reads 0.
   */
  public fun countUnreadMessages(server_key: String): Query<Long> = CountUnreadMessagesQuery(server_key) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertEntry(
    server_key: String,
    kind: String,
    direction: String,
    remote_id: Long,
    created_at: Long,
    subject: String?,
    body: String,
    counterpart_id: Long?,
    counterpart_name: String?,
    book_id: Long?,
    book_title: String?,
    read_at: Long?,
    reaction: String?,
    reply: String?,
  ): QueryResult<Long> {
    // The primary key is server_key, kind, direction and remote_id. An entry whose key is already
    // stored replaces that row in full, so every column, read_at included, takes the value passed
    // here.
    val result = driver.execute(-1850323717, """
        |INSERT OR REPLACE INTO history_entry (server_key, kind, direction, remote_id, created_at, subject, body,
        |    counterpart_id, counterpart_name, book_id, book_title, read_at, reaction, reply)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind order must follow the column list above, filling all 14 placeholders.
          var parameterIndex = 0
          bindString(parameterIndex++, server_key)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, direction)
          bindLong(parameterIndex++, remote_id)
          bindLong(parameterIndex++, created_at)
          bindString(parameterIndex++, subject)
          bindString(parameterIndex++, body)
          bindLong(parameterIndex++, counterpart_id)
          bindString(parameterIndex++, counterpart_name)
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, book_title)
          bindLong(parameterIndex++, read_at)
          bindString(parameterIndex++, reaction)
          bindString(parameterIndex++, reply)
        }
    // Emitting the table name wakes every listener registered for history_entry, so live
    // selectHistory and countUnreadMessages queries reload.
    notifyQueries(-1850323717) { emit ->
      emit("history_entry")
    }
    return result
  }

  /**
   * Only received messages are touched, so sent entries and other kinds with the same remote_id
   * keep their read_at. Passing null makes the message count as unread again.
   */
  public fun markMessageRead(
    read_at: Long?,
    server_key: String,
    remote_id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1020384461, """
        |UPDATE history_entry SET read_at = ?
        |WHERE server_key = ? AND kind = 'MESSAGE' AND direction = 'RECEIVED' AND remote_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, read_at)
          bindString(parameterIndex++, server_key)
          bindLong(parameterIndex++, remote_id)
        }
    // Listeners are notified even when no row matched.
    notifyQueries(1020384461) { emit ->
      emit("history_entry")
    }
    return result
  }

  private inner class SelectHistoryQuery<out T : Any>(
    public val server_key: String,
    public val direction: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("history_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("history_entry", listener = listener)
    }

    /**
     * Rows come newest first. idx_history_entry_time leads with server_key and direction, then
     * created_at, which fits this filter and order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1577125190, """
        |SELECT server_key, kind, direction, remote_id, created_at, subject, body, counterpart_id,
        |    counterpart_name, book_id, book_title, read_at, reaction, reply
        |FROM history_entry
        |WHERE server_key = ? AND direction = ?
        |ORDER BY created_at DESC
        """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, server_key)
      bindString(parameterIndex++, direction)
    }

    override fun toString(): String = "CommunityHistory.sq:selectHistory"
  }

  private inner class CountUnreadMessagesQuery<out T : Any>(
    public val server_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("history_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("history_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1739417244, """
        |SELECT COUNT(*) FROM history_entry
        |WHERE server_key = ? AND kind = 'MESSAGE' AND direction = 'RECEIVED' AND read_at IS NULL
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, server_key)
    }

    override fun toString(): String = "CommunityHistory.sq:countUnreadMessages"
  }
}
