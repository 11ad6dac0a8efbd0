/*
 * Keeps string values under string keys in the preferences table. The single read, selectByKey,
 * listens for changes on "preferences", and both writes emit that table name after running. An
 * observed lookup therefore re-runs whenever any key is written or deleted, not only its own.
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
 * Key/value rows of the preferences table (written by hand in the SQLDelight-generated style).
 */
public class PreferencesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * key is the table's primary key, so this yields at most one row. An unknown key yields no row
   * at all.
   */
  public fun <T : Any> selectByKey(key: String, mapper: (key: String, value_: String) -> T): Query<T> =
      SelectByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectByKey(key: String): Query<Preferences> = selectByKey(key, ::Preferences)

  /**
   * Writing an existing key overwrites its value, so after two writes only the second value
   * remains.
   */
  public fun insertOrReplace(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(-1476455171,
        """INSERT OR REPLACE INTO preferences (key, value) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, value_)
        }
    notifyQueries(-1476455171) { emit ->
      emit("preferences")
    }
    return result
  }

  /**
   * Deleting a key that is not stored changes nothing but still notifies listeners.
   */
  public fun deleteByKey(key: String): QueryResult<Long> {
    val result = driver.execute(1210546410, """DELETE FROM preferences WHERE key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(1210546410) { emit ->
      emit("preferences")
    }
    return result
  }

  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("preferences", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("preferences", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1023771538, """SELECT key, value FROM preferences WHERE key = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Preferences.sq:selectByKey"
  }
}
