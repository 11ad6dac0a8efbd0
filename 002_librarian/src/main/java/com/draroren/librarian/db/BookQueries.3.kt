package com.draroren.librarian.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.jvm.functions.FunctionN

/**
 * Holds the query mappers for books, progress, bookmarks and listening sessions. It extends
 * TransacterImpl, so callers can group these queries in transactions on the same driver.
 */
class BookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {

  // Row-mapping helpers that convert a database cursor row into the argument values
  // for the book list, progress, bookmark and listening session queries.
  public companion object {
    // The book list rows have 56 columns, so the mapper receives them as one argument array.
    private fun <T : Any> selectLibraryBooksMapper(mapper: FunctionN<T>): (SqlCursor) -> T = { cursor ->
      val os = arrayOfNulls<Any>(56)
      os[0] = cursor.getLong(0)!!
      os[1] = cursor.getString(1)!!
      os[2] = cursor.getString(2)
      os[3] = cursor.getLong(3)
      os[4] = cursor.getString(4)
      os[5] = cursor.getString(5)
      os[6] = cursor.getLong(6)
      os[7] = cursor.getString(7)
      os[8] = cursor.getString(8)!!
      os[9] = cursor.getString(9)
      os[10] = cursor.getLong(10)
      os[11] = cursor.getDouble(11)
      os[12] = cursor.getLong(12)
      os[13] = cursor.getString(13)!!
      os[14] = cursor.getString(14)!!
      os[15] = cursor.getLong(15)
      os[16] = cursor.getString(16)
      os[17] = cursor.getString(17)!!
      os[18] = cursor.getLong(18)!!
      os[19] = cursor.getString(19)!!
      os[20] = cursor.getLong(20)!!
      os[21] = cursor.getLong(21)!!
      os[22] = cursor.getLong(22)!!
      os[23] = cursor.getLong(23)!!
      os[24] = cursor.getLong(24)!!
      os[25] = cursor.getDouble(25)
      os[26] = cursor.getLong(26)
      os[27] = cursor.getString(27)
      os[28] = cursor.getLong(28)
      os[29] = cursor.getString(29)
      os[30] = cursor.getString(30)
      os[31] = cursor.getString(31)
      os[32] = cursor.getString(32)
      os[33] = cursor.getLong(33)
      os[34] = cursor.getString(34)
      os[35] = cursor.getString(35)!!
      os[36] = cursor.getLong(36)
      os[37] = cursor.getLong(37)!!
      os[38] = cursor.getLong(38)
      os[39] = cursor.getLong(39)
      os[40] = cursor.getLong(40)
      os[41] = cursor.getLong(41)!!
      os[42] = cursor.getLong(42)!!
      os[43] = cursor.getLong(43)!!
      os[44] = cursor.getLong(44)!!
      os[45] = cursor.getString(45)!!
      os[46] = cursor.getString(46)
      os[47] = cursor.getLong(47)!!
      os[48] = cursor.getString(48)
      os[49] = cursor.getString(49)
      os[50] = cursor.getLong(50)!!
      os[51] = cursor.getLong(51)!!
      os[52] = cursor.getLong(52)
      os[53] = cursor.getLong(53)!!
      os[54] = cursor.getString(54)
      os[55] = cursor.getString(55)
      mapper.invoke(*os)
    }

    /**
     * The single column must not be null. A NULL path throws NullPointerException while mapping,
     * so no row is skipped quietly.
     */
    private fun selectDownloadedContentPathsMapper(cursor: SqlCursor): String = cursor.getString(0)!!

    /**
     * The book key is required, but the position may be null. Callers must handle a finished book
     * that has no stored position.
     */
    private fun <T : Any> selectFinishedBookKeysMapper(mapper: (book_key: Long, position_seconds: Long?) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)
      )
    }

    /**
     * Same 56-column layout as selectLibraryBooksMapper, except that column 19 may be null here.
     * The mapper must accept a null in that position.
     */
    private fun <T : Any> selectRecentBooksMapper(mapper: FunctionN<T>): (SqlCursor) -> T = { cursor ->
      val os = arrayOfNulls<Any>(56)
      os[0] = cursor.getLong(0)!!
      os[1] = cursor.getString(1)!!
      os[2] = cursor.getString(2)
      os[3] = cursor.getLong(3)
      os[4] = cursor.getString(4)
      os[5] = cursor.getString(5)
      os[6] = cursor.getLong(6)
      os[7] = cursor.getString(7)
      os[8] = cursor.getString(8)!!
      os[9] = cursor.getString(9)
      os[10] = cursor.getLong(10)
      os[11] = cursor.getDouble(11)
      os[12] = cursor.getLong(12)
      os[13] = cursor.getString(13)!!
      os[14] = cursor.getString(14)!!
      os[15] = cursor.getLong(15)
      os[16] = cursor.getString(16)
      os[17] = cursor.getString(17)!!
      os[18] = cursor.getLong(18)!!
      os[19] = cursor.getString(19)
      os[20] = cursor.getLong(20)!!
      os[21] = cursor.getLong(21)!!
      os[22] = cursor.getLong(22)!!
      os[23] = cursor.getLong(23)!!
      os[24] = cursor.getLong(24)!!
      os[25] = cursor.getDouble(25)
      os[26] = cursor.getLong(26)
      os[27] = cursor.getString(27)
      os[28] = cursor.getLong(28)
      os[29] = cursor.getString(29)
      os[30] = cursor.getString(30)
      os[31] = cursor.getString(31)
      os[32] = cursor.getString(32)
      os[33] = cursor.getLong(33)
      os[34] = cursor.getString(34)
      os[35] = cursor.getString(35)!!
      os[36] = cursor.getLong(36)
      os[37] = cursor.getLong(37)!!
      os[38] = cursor.getLong(38)
      os[39] = cursor.getLong(39)
      os[40] = cursor.getLong(40)
      os[41] = cursor.getLong(41)!!
      os[42] = cursor.getLong(42)!!
      os[43] = cursor.getLong(43)!!
      os[44] = cursor.getLong(44)!!
      os[45] = cursor.getString(45)!!
      os[46] = cursor.getString(46)
      os[47] = cursor.getLong(47)!!
      os[48] = cursor.getString(48)
      os[49] = cursor.getString(49)
      os[50] = cursor.getLong(50)!!
      os[51] = cursor.getLong(51)!!
      os[52] = cursor.getLong(52)
      os[53] = cursor.getLong(53)!!
      os[54] = cursor.getString(54)
      os[55] = cursor.getString(55)
      mapper.invoke(*os)
    }

    /**
     * Both columns are required, so every returned row carries a timestamp. A NULL in either
     * column throws during mapping.
     */
    private fun <T : Any> selectExportPendingBooksMapper(mapper: (book_key: Long, last_dirty_epoch_ms: Long) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!
      )
    }

    /**
     * Same 56-column layout and nullability as selectRecentBooksMapper, including a nullable
     * column 19. Keep the two in step if the column list changes.
     */
    private fun <T : Any> selectDirtyProgressBooksMapper(mapper: FunctionN<T>): (SqlCursor) -> T = { cursor ->
      val os = arrayOfNulls<Any>(56)
      os[0] = cursor.getLong(0)!!
      os[1] = cursor.getString(1)!!
      os[2] = cursor.getString(2)
      os[3] = cursor.getLong(3)
      os[4] = cursor.getString(4)
      os[5] = cursor.getString(5)
      os[6] = cursor.getLong(6)
      os[7] = cursor.getString(7)
      os[8] = cursor.getString(8)!!
      os[9] = cursor.getString(9)
      os[10] = cursor.getLong(10)
      os[11] = cursor.getDouble(11)
      os[12] = cursor.getLong(12)
      os[13] = cursor.getString(13)!!
      os[14] = cursor.getString(14)!!
      os[15] = cursor.getLong(15)
      os[16] = cursor.getString(16)
      os[17] = cursor.getString(17)!!
      os[18] = cursor.getLong(18)!!
      os[19] = cursor.getString(19)
      os[20] = cursor.getLong(20)!!
      os[21] = cursor.getLong(21)!!
      os[22] = cursor.getLong(22)!!
      os[23] = cursor.getLong(23)!!
      os[24] = cursor.getLong(24)!!
      os[25] = cursor.getDouble(25)
      os[26] = cursor.getLong(26)
      os[27] = cursor.getString(27)
      os[28] = cursor.getLong(28)
      os[29] = cursor.getString(29)
      os[30] = cursor.getString(30)
      os[31] = cursor.getString(31)
      os[32] = cursor.getString(32)
      os[33] = cursor.getLong(33)
      os[34] = cursor.getString(34)
      os[35] = cursor.getString(35)!!
      os[36] = cursor.getLong(36)
      os[37] = cursor.getLong(37)!!
      os[38] = cursor.getLong(38)
      os[39] = cursor.getLong(39)
      os[40] = cursor.getLong(40)
      os[41] = cursor.getLong(41)!!
      os[42] = cursor.getLong(42)!!
      os[43] = cursor.getLong(43)!!
      os[44] = cursor.getLong(44)!!
      os[45] = cursor.getString(45)!!
      os[46] = cursor.getString(46)
      os[47] = cursor.getLong(47)!!
      os[48] = cursor.getString(48)
      os[49] = cursor.getString(49)
      os[50] = cursor.getLong(50)!!
      os[51] = cursor.getLong(51)!!
      os[52] = cursor.getLong(52)
      os[53] = cursor.getLong(53)!!
      os[54] = cursor.getString(54)
      os[55] = cursor.getString(55)
      mapper.invoke(*os)
    }

    /**
     * Same 56-column layout and nullability as selectRecentBooksMapper, with column 19 nullable.
     * Index i in the cursor always goes to argument i of the mapper, so the SELECT column order is
     * the contract.
     */
    private fun <T : Any> searchBooksMapper(mapper: FunctionN<T>): (SqlCursor) -> T = { cursor ->
      val os = arrayOfNulls<Any>(56)
      os[0] = cursor.getLong(0)!!
      os[1] = cursor.getString(1)!!
      os[2] = cursor.getString(2)
      os[3] = cursor.getLong(3)
      os[4] = cursor.getString(4)
      os[5] = cursor.getString(5)
      os[6] = cursor.getLong(6)
      os[7] = cursor.getString(7)
      os[8] = cursor.getString(8)!!
      os[9] = cursor.getString(9)
      os[10] = cursor.getLong(10)
      os[11] = cursor.getDouble(11)
      os[12] = cursor.getLong(12)
      os[13] = cursor.getString(13)!!
      os[14] = cursor.getString(14)!!
      os[15] = cursor.getLong(15)
      os[16] = cursor.getString(16)
      os[17] = cursor.getString(17)!!
      os[18] = cursor.getLong(18)!!
      os[19] = cursor.getString(19)
      os[20] = cursor.getLong(20)!!
      os[21] = cursor.getLong(21)!!
      os[22] = cursor.getLong(22)!!
      os[23] = cursor.getLong(23)!!
      os[24] = cursor.getLong(24)!!
      os[25] = cursor.getDouble(25)
      os[26] = cursor.getLong(26)
      os[27] = cursor.getString(27)
      os[28] = cursor.getLong(28)
      os[29] = cursor.getString(29)
      os[30] = cursor.getString(30)
      os[31] = cursor.getString(31)
      os[32] = cursor.getString(32)
      os[33] = cursor.getLong(33)
      os[34] = cursor.getString(34)
      os[35] = cursor.getString(35)!!
      os[36] = cursor.getLong(36)
      os[37] = cursor.getLong(37)!!
      os[38] = cursor.getLong(38)
      os[39] = cursor.getLong(39)
      os[40] = cursor.getLong(40)
      os[41] = cursor.getLong(41)!!
      os[42] = cursor.getLong(42)!!
      os[43] = cursor.getLong(43)!!
      os[44] = cursor.getLong(44)!!
      os[45] = cursor.getString(45)!!
      os[46] = cursor.getString(46)
      os[47] = cursor.getLong(47)!!
      os[48] = cursor.getString(48)
      os[49] = cursor.getString(49)
      os[50] = cursor.getLong(50)!!
      os[51] = cursor.getLong(51)!!
      os[52] = cursor.getLong(52)
      os[53] = cursor.getLong(53)!!
      os[54] = cursor.getString(54)
      os[55] = cursor.getString(55)
      mapper.invoke(*os)
    }

    /**
     * Columns 0 to 4 must be non-null and columns 5 and 6 may be null. By their names, updated_at
     * is in milliseconds while synced_at is in seconds. For example, 5_000 ms equals 5 s, so
     * convert before comparing the two.
     */
    private fun <T : Any> selectBookProgressMapper(mapper: (
      book_key: Long,
      position_seconds: Long,
      updated_at_epoch_ms: Long,
      finished: Long,
      abs_item_id: Long,
      abs_user_id: Long?,
      synced_at_epoch_seconds: Long?,
    ) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5),
        cursor.getLong(6)
      )
    }

    /**
     * Same seven columns and nullability as selectBookProgressMapper, so both can feed one row
     * type. A change to either one must be made in both.
     */
    private fun <T : Any> selectAllProgressMapper(mapper: (
      book_key: Long,
      position_seconds: Long,
      updated_at_epoch_ms: Long,
      finished: Long,
      abs_item_id: Long,
      abs_user_id: Long?,
      synced_at_epoch_seconds: Long?,
    ) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5),
        cursor.getLong(6)
      )
    }

    /**
     * Here book_key is read as a String, while the progress and finished-book mappers read
     * book_key as a Long. The column is not interchangeable across these queries. Column 9,
     * sync_revision, is not selected here, unlike in selectAllBookmarksMapper.
     */
    private fun <T : Any> selectBookmarksByBookIdMapper(mapper: (
      id: Long,
      abs_item_id: Long,
      abs_user_id: Long,
      book_key: String,
      title: String?,
      position_seconds: Long,
      created_at: Long,
      updated_at: Long?,
      sync_status: String?,
    ) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7),
        cursor.getString(8)
      )
    }

    /**
     * Same first nine columns as selectBookmarksByBookIdMapper, plus sync_revision at index 9,
     * which must be non-null. A bookmark row without a revision fails mapping here, even though it
     * maps fine in the by-book query.
     */
    private fun <T : Any> selectAllBookmarksMapper(mapper: (
      id: Long,
      abs_item_id: Long,
      abs_user_id: Long,
      book_key: String,
      title: String?,
      position_seconds: Long,
      created_at: Long,
      updated_at: Long?,
      sync_status: String?,
      sync_revision: String,
    ) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7),
        cursor.getString(8),
        cursor.getString(9)!!
      )
    }

    /**
     * Duration is a non-null Double, so fractional seconds are kept. The position stays a whole
     * Long. Both session ids may be null, so a row can have neither the server id nor the local
     * key.
     */
    private fun <T : Any> selectListeningSessionsByBookIdMapper(mapper: (
      id: Long,
      abs_item_id: Long,
      abs_user_id: Long,
      position_seconds: Long,
      duration_seconds: Double,
      created_at: Long,
      updated_at: Long,
      abs_session_id: String?,
      local_session_key: String?,
    ) -> T): (SqlCursor) -> T = { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getDouble(4)!!,
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8)
      )
    }
  }
}
