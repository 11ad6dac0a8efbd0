package com.draroren.librarian.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.jvm.functions.FunctionN

/**
 * Runs book-table statements on the given driver; TransacterImpl supplies notifyQueries and
 * transaction support.
 */
class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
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
      updateMergedBookStateLambda0(contentPath, positionMs, currentChapterIndex, isFinished,
          status, lastPlayedAt, playbackSpeed, bookmarksJson, notesJson, charactersJson,
          historyJson, userTags, isQueued, isWishlisted, isRead, equalizerJson, voiceBoost, id,
          this)
    }
    // Runs after execute, so listeners that re-run their queries see the new values. It is called
    // even when the id matched no row.
    notifyQueries(-342343206) { emit ->
      updateMergedBookStateLambda1(emit)
    }
    // The driver's result from execute is returned unchanged.
    return result
  }

  // Row mappers: read each column of the cursor into an argument array for the mapper.
  private fun selectAllBooksLambda0(mapper: FunctionN<*>, cursor: SqlCursor): Any? =
      mapper.invoke(*arrayOfNulls<Any>(54).apply {
        set(0, cursor.getLong(0)!!)
        set(1, cursor.getString(1)!!)
        set(2, cursor.getString(2))
        set(3, cursor.getLong(3))
        set(4, cursor.getString(4))
        set(5, cursor.getString(5))
        set(6, cursor.getLong(6))
        set(7, cursor.getString(7))
        set(8, cursor.getString(8)!!)
        set(9, cursor.getString(9))
        set(10, cursor.getLong(10))
        set(11, cursor.getDouble(11))
        set(12, cursor.getLong(12))
        set(13, cursor.getString(13)!!)
        set(14, cursor.getString(14)!!)
        set(15, cursor.getLong(15))
        set(16, cursor.getString(16))
        set(17, cursor.getString(17)!!)
        set(18, cursor.getLong(18)!!)
        set(19, cursor.getString(19))
        set(20, cursor.getLong(20)!!)
        set(21, cursor.getLong(21)!!)
        set(22, cursor.getLong(22)!!)
        set(23, cursor.getDouble(23))
        set(24, cursor.getLong(24))
        set(25, cursor.getString(25))
        set(26, cursor.getLong(26))
        set(27, cursor.getString(27))
        set(28, cursor.getString(28))
        set(29, cursor.getString(29))
        set(30, cursor.getString(30))
        set(31, cursor.getLong(31))
        set(32, cursor.getString(32))
        set(33, cursor.getString(33)!!)
        set(34, cursor.getLong(34))
        set(35, cursor.getLong(35)!!)
        set(36, cursor.getLong(36))
        set(37, cursor.getLong(37))
        set(38, cursor.getLong(38))
        set(39, cursor.getLong(39)!!)
        set(40, cursor.getLong(40)!!)
        set(41, cursor.getLong(41)!!)
        set(42, cursor.getLong(42)!!)
        set(43, cursor.getString(43)!!)
        set(44, cursor.getString(44))
        set(45, cursor.getLong(45)!!)
        set(46, cursor.getString(46))
        set(47, cursor.getString(47))
        set(48, cursor.getLong(48)!!)
        set(49, cursor.getLong(49)!!)
        set(50, cursor.getLong(50))
        set(51, cursor.getLong(51)!!)
        set(52, cursor.getString(52))
        set(53, cursor.getString(53))
      })

  /**
   * Same 56-column layout as selectBookByContentPathLambda0 and selectBooksByIdsLambda0, so a
   * change here has to be copied there. Compared with selectAllBooksLambda0, two extra non-null
   * Long columns sit at 23 and 24. Every index after them is two higher: the Double at 23 there is
   * 25 here.
   */
  private fun selectBookByIdLambda0(mapper: FunctionN<*>, cursor: SqlCursor): Any? =
      mapper.invoke(*arrayOfNulls<Any>(56).apply {
        set(0, cursor.getLong(0)!!)
        set(1, cursor.getString(1)!!)
        set(2, cursor.getString(2))
        set(3, cursor.getLong(3))
        set(4, cursor.getString(4))
        set(5, cursor.getString(5))
        set(6, cursor.getLong(6))
        set(7, cursor.getString(7))
        set(8, cursor.getString(8)!!)
        set(9, cursor.getString(9))
        set(10, cursor.getLong(10))
        set(11, cursor.getDouble(11))
        set(12, cursor.getLong(12))
        set(13, cursor.getString(13)!!)
        set(14, cursor.getString(14)!!)
        set(15, cursor.getLong(15))
        set(16, cursor.getString(16))
        set(17, cursor.getString(17)!!)
        set(18, cursor.getLong(18)!!)
        set(19, cursor.getString(19))
        set(20, cursor.getLong(20)!!)
        set(21, cursor.getLong(21)!!)
        set(22, cursor.getLong(22)!!)
        set(23, cursor.getLong(23)!!)
        set(24, cursor.getLong(24)!!)
        set(25, cursor.getDouble(25))
        set(26, cursor.getLong(26))
        set(27, cursor.getString(27))
        set(28, cursor.getLong(28))
        set(29, cursor.getString(29))
        set(30, cursor.getString(30))
        set(31, cursor.getString(31))
        set(32, cursor.getString(32))
        set(33, cursor.getLong(33))
        set(34, cursor.getString(34))
        set(35, cursor.getString(35)!!)
        set(36, cursor.getLong(36))
        set(37, cursor.getLong(37)!!)
        set(38, cursor.getLong(38))
        set(39, cursor.getLong(39))
        set(40, cursor.getLong(40))
        set(41, cursor.getLong(41)!!)
        set(42, cursor.getLong(42)!!)
        set(43, cursor.getLong(43)!!)
        set(44, cursor.getLong(44)!!)
        set(45, cursor.getString(45)!!)
        set(46, cursor.getString(46))
        set(47, cursor.getLong(47)!!)
        set(48, cursor.getString(48))
        set(49, cursor.getString(49))
        set(50, cursor.getLong(50)!!)
        set(51, cursor.getLong(51)!!)
        set(52, cursor.getLong(52))
        set(53, cursor.getLong(53)!!)
        set(54, cursor.getString(54))
        set(55, cursor.getString(55))
      })

  /**
   * Must stay identical to selectBookByIdLambda0, since both map the same 56 columns to the same
   * mapper argument positions. The array size must equal the mapper's arity, or invoke fails.
   */
  private fun selectBookByContentPathLambda0(mapper: FunctionN<*>, cursor: SqlCursor): Any? =
      mapper.invoke(*arrayOfNulls<Any>(56).apply {
        set(0, cursor.getLong(0)!!)
        set(1, cursor.getString(1)!!)
        set(2, cursor.getString(2))
        set(3, cursor.getLong(3))
        set(4, cursor.getString(4))
        set(5, cursor.getString(5))
        set(6, cursor.getLong(6))
        set(7, cursor.getString(7))
        set(8, cursor.getString(8)!!)
        set(9, cursor.getString(9))
        set(10, cursor.getLong(10))
        set(11, cursor.getDouble(11))
        set(12, cursor.getLong(12))
        set(13, cursor.getString(13)!!)
        set(14, cursor.getString(14)!!)
        set(15, cursor.getLong(15))
        set(16, cursor.getString(16))
        set(17, cursor.getString(17)!!)
        set(18, cursor.getLong(18)!!)
        set(19, cursor.getString(19))
        set(20, cursor.getLong(20)!!)
        set(21, cursor.getLong(21)!!)
        set(22, cursor.getLong(22)!!)
        set(23, cursor.getLong(23)!!)
        set(24, cursor.getLong(24)!!)
        set(25, cursor.getDouble(25))
        set(26, cursor.getLong(26))
        set(27, cursor.getString(27))
        set(28, cursor.getLong(28))
        set(29, cursor.getString(29))
        set(30, cursor.getString(30))
        set(31, cursor.getString(31))
        set(32, cursor.getString(32))
        set(33, cursor.getLong(33))
        set(34, cursor.getString(34))
        set(35, cursor.getString(35)!!)
        set(36, cursor.getLong(36))
        set(37, cursor.getLong(37)!!)
        set(38, cursor.getLong(38))
        set(39, cursor.getLong(39))
        set(40, cursor.getLong(40))
        set(41, cursor.getLong(41)!!)
        set(42, cursor.getLong(42)!!)
        set(43, cursor.getLong(43)!!)
        set(44, cursor.getLong(44)!!)
        set(45, cursor.getString(45)!!)
        set(46, cursor.getString(46))
        set(47, cursor.getLong(47)!!)
        set(48, cursor.getString(48))
        set(49, cursor.getString(49))
        set(50, cursor.getLong(50)!!)
        set(51, cursor.getLong(51)!!)
        set(52, cursor.getLong(52))
        set(53, cursor.getLong(53)!!)
        set(54, cursor.getString(54))
        set(55, cursor.getString(55))
      })

  /**
   * Maps each row of a multi-id lookup with the same 56-column layout as selectBookByIdLambda0.
   * Row order and ids with no row are decided by the query, not here.
   */
  private fun selectBooksByIdsLambda0(mapper: FunctionN<*>, cursor: SqlCursor): Any? =
      mapper.invoke(*arrayOfNulls<Any>(56).apply {
        set(0, cursor.getLong(0)!!)
        set(1, cursor.getString(1)!!)
        set(2, cursor.getString(2))
        set(3, cursor.getLong(3))
        set(4, cursor.getString(4))
        set(5, cursor.getString(5))
        set(6, cursor.getLong(6))
        set(7, cursor.getString(7))
        set(8, cursor.getString(8)!!)
        set(9, cursor.getString(9))
        set(10, cursor.getLong(10))
        set(11, cursor.getDouble(11))
        set(12, cursor.getLong(12))
        set(13, cursor.getString(13)!!)
        set(14, cursor.getString(14)!!)
        set(15, cursor.getLong(15))
        set(16, cursor.getString(16))
        set(17, cursor.getString(17)!!)
        set(18, cursor.getLong(18)!!)
        set(19, cursor.getString(19))
        set(20, cursor.getLong(20)!!)
        set(21, cursor.getLong(21)!!)
        set(22, cursor.getLong(22)!!)
        set(23, cursor.getLong(23)!!)
        set(24, cursor.getLong(24)!!)
        set(25, cursor.getDouble(25))
        set(26, cursor.getLong(26))
        set(27, cursor.getString(27))
        set(28, cursor.getLong(28))
        set(29, cursor.getString(29))
        set(30, cursor.getString(30))
        set(31, cursor.getString(31))
        set(32, cursor.getString(32))
        set(33, cursor.getLong(33))
        set(34, cursor.getString(34))
        set(35, cursor.getString(35)!!)
        set(36, cursor.getLong(36))
        set(37, cursor.getLong(37)!!)
        set(38, cursor.getLong(38))
        set(39, cursor.getLong(39))
        set(40, cursor.getLong(40))
        set(41, cursor.getLong(41)!!)
        set(42, cursor.getLong(42)!!)
        set(43, cursor.getLong(43)!!)
        set(44, cursor.getLong(44)!!)
        set(45, cursor.getString(45)!!)
        set(46, cursor.getString(46))
        set(47, cursor.getLong(47)!!)
        set(48, cursor.getString(48))
        set(49, cursor.getString(49))
        set(50, cursor.getLong(50)!!)
        set(51, cursor.getLong(51)!!)
        set(52, cursor.getLong(52))
        set(53, cursor.getLong(53)!!)
        set(54, cursor.getString(54))
        set(55, cursor.getString(55))
      })

  /**
   * Differs from the other 56-column mappers only at index 19, which is read with !!. A NULL in
   * that column throws a NullPointerException here instead of reaching the mapper. Elsewhere, a !!
   * column that holds NULL fails the same way, so columns that can be NULL must not be given !!.
   */
  private fun selectDownloadedBooksLambda0(mapper: FunctionN<*>, cursor: SqlCursor): Any? =
      mapper.invoke(*arrayOfNulls<Any>(56).apply {
        set(0, cursor.getLong(0)!!)
        set(1, cursor.getString(1)!!)
        set(2, cursor.getString(2))
        set(3, cursor.getLong(3))
        set(4, cursor.getString(4))
        set(5, cursor.getString(5))
        set(6, cursor.getLong(6))
        set(7, cursor.getString(7))
        set(8, cursor.getString(8)!!)
        set(9, cursor.getString(9))
        set(10, cursor.getLong(10))
        set(11, cursor.getDouble(11))
        set(12, cursor.getLong(12))
        set(13, cursor.getString(13)!!)
        set(14, cursor.getString(14)!!)
        set(15, cursor.getLong(15))
        set(16, cursor.getString(16))
        set(17, cursor.getString(17)!!)
        set(18, cursor.getLong(18)!!)
        set(19, cursor.getString(19)!!)
        set(20, cursor.getLong(20)!!)
        set(21, cursor.getLong(21)!!)
        set(22, cursor.getLong(22)!!)
        set(23, cursor.getLong(23)!!)
        set(24, cursor.getLong(24)!!)
        set(25, cursor.getDouble(25))
        set(26, cursor.getLong(26))
        set(27, cursor.getString(27))
        set(28, cursor.getLong(28))
        set(29, cursor.getString(29))
        set(30, cursor.getString(30))
        set(31, cursor.getString(31))
        set(32, cursor.getString(32))
        set(33, cursor.getLong(33))
        set(34, cursor.getString(34))
        set(35, cursor.getString(35)!!)
        set(36, cursor.getLong(36))
        set(37, cursor.getLong(37)!!)
        set(38, cursor.getLong(38))
        set(39, cursor.getLong(39))
        set(40, cursor.getLong(40))
        set(41, cursor.getLong(41)!!)
        set(42, cursor.getLong(42)!!)
        set(43, cursor.getLong(43)!!)
        set(44, cursor.getLong(44)!!)
        set(45, cursor.getString(45)!!)
        set(46, cursor.getString(46))
        set(47, cursor.getLong(47)!!)
        set(48, cursor.getString(48))
        set(49, cursor.getString(49))
        set(50, cursor.getLong(50)!!)
        set(51, cursor.getLong(51)!!)
        set(52, cursor.getLong(52))
        set(53, cursor.getLong(53)!!)
        set(54, cursor.getString(54))
        set(55, cursor.getString(55))
      })
}
