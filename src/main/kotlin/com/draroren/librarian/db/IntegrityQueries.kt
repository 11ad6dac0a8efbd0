/*
 * Stores one fingerprint record per book (a revision string and a capture time) and that book's
 * file entries (name, size, optional checksum) through a SQLDelight SqlDriver. The select methods
 * return lazy Query objects: each call to execute runs the SQL again. Their listeners are
 * registered under a table name. Every write runs driver.execute and then notifyQueries with that
 * same table name, which tells observers of the matching select to re-query. The delete and insert
 * methods on the file table let a caller replace a book's file list, and the caller can wrap those
 * calls in transaction, inherited from TransacterImpl, to make them atomic.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class IntegrityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is read as nullable. Column 1 is forced with !!, so a row with a NULL captured_at
   * throws a NullPointerException while mapping.
   */
  public fun <T : Any> selectManifestFingerprint(book_id: Long, mapper: (manifest_revision: String?, captured_at: Long) -> T): Query<T> = SelectManifestFingerprintQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!
    )
  }

  /**
   * This overload uses a default mapper that builds the SelectManifestFingerprint row type from
   * the two columns.
   */
  public fun selectManifestFingerprint(book_id: Long): Query<SelectManifestFingerprint> = selectManifestFingerprint(book_id) { manifest_revision, captured_at ->
    SelectManifestFingerprint(
      manifest_revision,
      captured_at
    )
  }

  /**
   * Rows arrive sorted by filename. filename and size are forced non-null with !!, while checksum
   * may be null.
   */
  public fun <T : Any> selectManifestFingerprintFiles(book_id: Long, mapper: (
    filename: String,
    size: Long,
    checksum: String?,
  ) -> T): Query<T> = SelectManifestFingerprintFilesQuery(book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectManifestFingerprintFiles(book_id: Long): Query<SelectManifestFingerprintFiles> =
      selectManifestFingerprintFiles(book_id) { filename, size, checksum ->
    SelectManifestFingerprintFiles(
      filename,
      size,
      checksum
    )
  }

  /**
   * book_id is nullable here, unlike the other methods, so a null is bound as SQL NULL.
   */
  public fun insertManifestFingerprint(
    book_id: Long?,
    manifest_revision: String?,
    captured_at: Long,
  ): QueryResult<Long> {
    // OR IGNORE skips a row that breaks a table constraint instead of throwing, so the stored row
    // stays untouched and the returned count is 0.
    val result = driver.execute(-1827835613, """
        |INSERT OR IGNORE INTO manifest_fingerprint (book_id, manifest_revision, captured_at)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Binding is zero-based and must follow the order of the ? placeholders.
          var parameterIndex = 0
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, manifest_revision)
          bindLong(parameterIndex++, captured_at)
        }
    // Listeners on manifest_fingerprint are notified even when the insert was ignored, so
    // observers may re-query with nothing changed.
    notifyQueries(-1827835613) { emit ->
      emit("manifest_fingerprint")
    }
    return result
  }

  /**
   * Arguments follow the placeholder order, so book_id comes last; with no row for book_id nothing
   * changes and the count is 0.
   */
  public fun updateManifestFingerprint(
    manifest_revision: String?,
    captured_at: Long,
    book_id: Long,
  ): QueryResult<Long> {
    // The integer passed first to execute identifies this statement to the driver. Each statement
    // in this class uses its own integer, and the same one is passed to notifyQueries.
    val result = driver.execute(-787767021, """
        |UPDATE manifest_fingerprint
        |SET manifest_revision = ?, captured_at = ?
        |WHERE book_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, manifest_revision)
          bindLong(parameterIndex++, captured_at)
          bindLong(parameterIndex++, book_id)
        }
    notifyQueries(-787767021) { emit ->
      emit("manifest_fingerprint")
    }
    return result
  }

  public fun deleteManifestFingerprintFiles(book_id: Long): QueryResult<Long> {
    // Removes every file row of the book; only file-table listeners are notified, not
    // manifest_fingerprint ones.
    val result = driver.execute(-1737546746, """DELETE FROM manifest_fingerprint_file WHERE book_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, book_id)
        }
    notifyQueries(-1737546746) { emit ->
      emit("manifest_fingerprint_file")
    }
    return result
  }

  /**
   * This uses a plain INSERT, unlike insertManifestFingerprint, so a constraint violation surfaces
   * as an exception from the driver rather than as a count of 0.
   */
  public fun insertManifestFingerprintFile(
    book_id: Long,
    filename: String,
    size: Long,
    checksum: String?,
  ): QueryResult<Long> {
    val result = driver.execute(2130415935, """
        |INSERT INTO manifest_fingerprint_file (book_id, filename, size, checksum)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, filename)
          bindLong(parameterIndex++, size)
          // A null checksum is stored as NULL, matching the nullable column read at index 2.
          bindString(parameterIndex++, checksum)
        }
    notifyQueries(2130415935) { emit ->
      emit("manifest_fingerprint_file")
    }
    return result
  }

  /**
   * This class is inner so that it can use the enclosing class's driver. Keeping book_id as a
   * field lets each execute bind the same id again.
   */
  private inner class SelectManifestFingerprintQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening by table name means any write that emits "manifest_fingerprint" notifies this
     * query's listeners.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("manifest_fingerprint", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("manifest_fingerprint", listener = listener)
    }

    /**
     * Nothing is cached here. Each evaluation, including one triggered by a listener, runs a fresh
     * SELECT and hands the cursor to the mapper.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(479255040,
        """SELECT manifest_revision, captured_at FROM manifest_fingerprint WHERE book_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    public override fun toString(): String = "Integrity.sq:selectManifestFingerprint"
  }

  /**
   * This query listens only on manifest_fingerprint_file. Writes that emit only
   * manifest_fingerprint, such as updateManifestFingerprint, therefore do not notify its
   * listeners.
   */
  private inner class SelectManifestFingerprintFilesQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("manifest_fingerprint_file", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("manifest_fingerprint_file", listener = listener)
    }

    /**
     * The book's rows come back sorted by filename, so two captures of the same file set list the
     * files in the same order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1106456663,
        """SELECT filename, size, checksum FROM manifest_fingerprint_file WHERE book_id = ? ORDER BY filename""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, book_id)
    }

    /**
     * This label names the source .sq file and query, and it shows up wherever the Query object is
     * printed.
     */
    public override fun toString(): String = "Integrity.sq:selectManifestFingerprintFiles"
  }
}
