/*
 * Reads and writes per-book daily listening totals in the daily_listening_stats table through an
 * SqlDriver. Each select returns a Query whose rows go either to a mapper the caller supplies or
 * to a default that builds a row class. Every Query here listens on the daily_listening_stats
 * table name. upsertDailyStats writes a row and then notifies that table, so live queries re-run
 * after each write.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DailyListeningStatsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sums the totals of all books for each date. SUM makes both result columns nullable, so the
   * mapper takes Long? for them. For example, book 1 with 300 ms and book 2 with 200 ms on the
   * same date give one row with total_ms 500.
   */
  public fun <T : Any> selectGlobalDailyStats(mapper: (
    date: String,
    total_ms: Long?,
    session_count: Long?,
  ) -> T): Query<T> = Query(-1266245266, arrayOf("daily_listening_stats"), driver,
      "DailyListeningStats.sq", "selectGlobalDailyStats",
      "SELECT date, SUM(total_ms) AS total_ms, SUM(session_count) AS session_count\nFROM daily_listening_stats\nGROUP BY date\nORDER BY date ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  public fun selectGlobalDailyStats(): Query<SelectGlobalDailyStats> = selectGlobalDailyStats(
      ::SelectGlobalDailyStats)

  /**
   * Builds the Query with SelectDailyStatsForBookQuery so that book_id is bound as a parameter.
   * Columns are read by index in SELECT order.
   */
  public fun <T : Any> selectDailyStatsForBook(book_id: Long, mapper: (
    date: String,
    total_ms: Long,
    session_count: Long,
  ) -> T): Query<T> = SelectDailyStatsForBookQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectDailyStatsForBook(book_id: Long): Query<SelectDailyStatsForBook> =
      selectDailyStatsForBook(book_id, ::SelectDailyStatsForBook)

  /**
   * All daily stats rows across every book (ordered by date).
   */
  public fun <T : Any> selectAllBookDailyStats(mapper: (
    book_id: Long,
    date: String,
    total_ms: Long,
    session_count: Long,
  ) -> T): Query<T> = Query(-1989994741, arrayOf("daily_listening_stats"), driver,
      "DailyListeningStats.sq", "selectAllBookDailyStats",
      "SELECT daily_listening_stats.book_id, daily_listening_stats.date, daily_listening_stats.total_ms, daily_listening_stats.session_count FROM daily_listening_stats ORDER BY date ASC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * All daily stats rows across every book (ordered by date).
   */
  public fun selectAllBookDailyStats(): Query<Daily_listening_stats> =
      selectAllBookDailyStats(::Daily_listening_stats)

  /**
   * App-wide total listening time across all books and dates (ms).
   */
  public fun selectDailyStatsTotal(): Query<Long> = Query(-1263825703,
      arrayOf("daily_listening_stats"), driver, "DailyListeningStats.sq",
      "selectDailyStatsTotal", "SELECT COALESCE(SUM(total_ms), 0) AS total_ms FROM daily_listening_stats") {
      // COALESCE turns the NULL sum of an empty table into 0, so the !! on getLong does not throw.
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Upsert: inserts the row, replacing any existing row it conflicts with.
   */
  public fun upsertDailyStats(
    book_id: Long,
    date: String,
    total_ms: Long,
    session_count: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites a conflicting row instead of adding to it, so total_ms and
    // session_count must already hold the accumulated values.
    val result = driver.execute(1841815966,
        """INSERT OR REPLACE INTO daily_listening_stats (book_id, date, total_ms, session_count) VALUES (?, ?, ?, ?)""",
        4) {
          // Indexes start at 0 and must follow the order of the placeholders in the statement.
          var parameterIndex = 0
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, date)
          bindLong(parameterIndex++, total_ms)
          bindLong(parameterIndex++, session_count)
        }
    // Emitting the table name re-runs every Query registered on daily_listening_stats, including
    // the per-book ones.
    notifyQueries(1841815966) { emit ->
      emit("daily_listening_stats")
    }
    return result
  }

  /**
   * Listeners attach by table name, so any write that notifies daily_listening_stats refreshes
   * this query whatever its book_id.
   */
  private inner class SelectDailyStatsForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("daily_listening_stats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("daily_listening_stats", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1396330407,
        """SELECT date, total_ms, session_count FROM daily_listening_stats WHERE book_id = ? ORDER BY date ASC""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    override fun toString(): String = "DailyListeningStats.sq:selectDailyStatsForBook"
  }
}
