/*
 * Reads and writes notes (book_note) and characters (book_character) in SQLite through a
 * SQLDelight driver, and keeps observable queries up to date. Each select has two overloads. One
 * hands typed column values, in SELECT order, to a caller-supplied mapper. The other builds
 * Book_note, Book_character or SearchNotes rows from them. Selects that take arguments use private
 * inner Query classes that bind those arguments on every execute and listen on the tables they
 * read. Every write then calls notifyQueries for the table it changed, so those listeners re-run.
 * The sync_status column links the writes: inserts and updates set it to 1, the pending selects
 * return rows where it is not 0, and the mark…Synced methods reset it to 0.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies the protected driver used by every method here and the notifyQueries
 * plumbing; when a write runs inside a transaction opened through this transacter, listener
 * notification waits until the transaction commits.
 */
class NoteQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0–12, so these cursor indexes must stay in step with the SELECT
   * list in SelectNotesByBookIdQuery. Columns read with !! throw NullPointerException if the
   * database holds NULL there; position_ms, color_tag, linked_file_path and linked_file_name pass
   * through as null. The mapper runs once per row each time the query executes, not when this
   * method is called.
   */
  public fun <T : Any> selectNotesByBookId(book_id: Long, mapper: (
    id: Long,
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    sync_status: Long,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectNotesByBookIdQuery(book_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds a Book_note per row; the lambda names its third parameter book_id_ so it does not
   * shadow this function's book_id, though both hold the same value for every returned row.
   */
  public fun selectNotesByBookId(book_id: Long): Query<Book_note> = selectNotesByBookId(book_id) {
      id, string_id, book_id_, content, is_public, position_ms, color_tag, sync_status, note_type, linked_file_path, linked_file_name, created_at, updated_at ->
    Book_note(
      id,
      string_id,
      book_id_,
      content,
      is_public,
      position_ms,
      color_tag,
      sync_status,
      note_type,
      linked_file_path,
      linked_file_name,
      created_at,
      updated_at
    )
  }

  /**
   * Uses the same 13-column layout as selectNotesByBookId; rows come from SelectNoteByIdQuery,
   * filtered on the local id.
   */
  public fun <T : Any> selectNoteById(id: Long, mapper: (
    id: Long,
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    sync_status: Long,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectNoteByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * The lambda's first parameter is id_ so it does not shadow the id argument.
   */
  public fun selectNoteById(id: Long): Query<Book_note> = selectNoteById(id) { id_, string_id,
      book_id, content, is_public, position_ms, color_tag, sync_status, note_type, linked_file_path,
      linked_file_name, created_at, updated_at ->
    Book_note(
      id_,
      string_id,
      book_id,
      content,
      is_public,
      position_ms,
      color_tag,
      sync_status,
      note_type,
      linked_file_path,
      linked_file_name,
      created_at,
      updated_at
    )
  }

  /**
   * COUNT(*) always produces exactly one row, so the !! read cannot see an empty cursor; a book
   * with no notes yields 0.
   */
  public fun countNotesByBookId(book_id: Long): Query<Long> =
      CountNotesByBookIdQuery(book_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Takes no arguments, so it uses the library's Query factory with fixed SQL instead of an inner
   * class; the table array makes book_note the only table whose notifications re-run it. Any
   * non-zero sync_status counts as pending, for example the 1 written by insertNote or updateNote.
   * There is no ORDER BY, so row order is whatever SQLite returns.
   */
  public fun <T : Any> selectPendingNotes(mapper: (
    id: Long,
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    sync_status: Long,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(986475432, arrayOf("book_note"), driver, "Note.sq", "selectPendingNotes", "SELECT book_note.id, book_note.string_id, book_note.book_id, book_note.content, book_note.is_public, book_note.position_ms, book_note.color_tag, book_note.sync_status, book_note.note_type, book_note.linked_file_path, book_note.linked_file_name, book_note.created_at, book_note.updated_at FROM book_note WHERE sync_status != 0") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Same row-to-Book_note mapping as the other note selects, applied to pending rows.
   */
  public fun selectPendingNotes(): Query<Book_note> = selectPendingNotes { id, string_id, book_id,
      content, is_public, position_ms, color_tag, sync_status, note_type, linked_file_path,
      linked_file_name, created_at, updated_at ->
    Book_note(
      id,
      string_id,
      book_id,
      content,
      is_public,
      position_ms,
      color_tag,
      sync_status,
      note_type,
      linked_file_path,
      linked_file_name,
      created_at,
      updated_at
    )
  }

  /**
   * Indexes 0–12 match the note columns; 13 is book_title, read with !!, and 14 is book_author,
   * which may be null. Both come from the joined book row in SearchNotesQuery.
   */
  public fun <T : Any> searchNotes(value: String, mapper: (
    id: Long,
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    sync_status: Long,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
    created_at: Long,
    updated_at: Long,
    book_title: String,
    book_author: String?,
  ) -> T): Query<T> = SearchNotesQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * Packs each joined row into SearchNotes, which carries the note fields plus the book's title
   * and author.
   */
  public fun searchNotes(value_: String): Query<SearchNotes> = searchNotes(value_) { id, string_id,
      book_id, content, is_public, position_ms, color_tag, sync_status, note_type, linked_file_path,
      linked_file_name, created_at, updated_at, book_title, book_author ->
    SearchNotes(
      id,
      string_id,
      book_id,
      content,
      is_public,
      position_ms,
      color_tag,
      sync_status,
      note_type,
      linked_file_path,
      linked_file_name,
      created_at,
      updated_at,
      book_title,
      book_author
    )
  }

  /**
   * Each book id appears once however many notes it has: notes on books 3, 3 and 7 yield 3 and 7,
   * in no guaranteed order. It listens only on book_note, so deleting the last note of a book
   * re-runs it.
   */
  public fun booksWithNotes(): Query<Long> = Query(170440755, arrayOf("book_note"), driver,
      "Note.sq", "booksWithNotes", "SELECT DISTINCT book_id FROM book_note") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * For characters, book_id (index 2) and series_id (index 3) are nullable and read without !!,
   * while name and summary are required. Because book_id is Long? here, callers can ask for
   * characters that have no book.
   */
  public fun <T : Any> selectCharactersByBookId(book_id: Long?, mapper: (
    id: Long,
    string_id: String,
    book_id: Long?,
    series_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
    sync_status: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectCharactersByBookIdQuery(book_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Maps to Book_character, renaming the row's book_id to book_id_ to avoid shadowing the
   * argument.
   */
  public fun selectCharactersByBookId(book_id: Long?): Query<Book_character> =
      selectCharactersByBookId(book_id) { id, string_id, book_id_, series_id, name, summary,
      is_public, color_tag, bullet_points_json, linked_character_ids_json, sync_status, created_at,
      updated_at ->
    Book_character(
      id,
      string_id,
      book_id_,
      series_id,
      name,
      summary,
      is_public,
      color_tag,
      bullet_points_json,
      linked_character_ids_json,
      sync_status,
      created_at,
      updated_at
    )
  }

  /**
   * Same 13-column character layout, filtered on series_id; a null argument selects characters
   * whose series_id is NULL.
   */
  public fun <T : Any> selectCharactersBySeriesId(series_id: Long?, mapper: (
    id: Long,
    string_id: String,
    book_id: Long?,
    series_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
    sync_status: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectCharactersBySeriesIdQuery(series_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * series_id_ in the lambda avoids shadowing the series_id argument.
   */
  public fun selectCharactersBySeriesId(series_id: Long?): Query<Book_character> =
      selectCharactersBySeriesId(series_id) { id, string_id, book_id, series_id_, name, summary,
      is_public, color_tag, bullet_points_json, linked_character_ids_json, sync_status, created_at,
      updated_at ->
    Book_character(
      id,
      string_id,
      book_id,
      series_id_,
      name,
      summary,
      is_public,
      color_tag,
      bullet_points_json,
      linked_character_ids_json,
      sync_status,
      created_at,
      updated_at
    )
  }

  /**
   * Reads one character by local id with the shared character column order.
   */
  public fun <T : Any> selectCharacterById(id: Long, mapper: (
    id: Long,
    string_id: String,
    book_id: Long?,
    series_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
    sync_status: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectCharacterByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * id_ avoids shadowing the id argument.
   */
  public fun selectCharacterById(id: Long): Query<Book_character> = selectCharacterById(id) { id_,
      string_id, book_id, series_id, name, summary, is_public, color_tag, bullet_points_json,
      linked_character_ids_json, sync_status, created_at, updated_at ->
    Book_character(
      id_,
      string_id,
      book_id,
      series_id,
      name,
      summary,
      is_public,
      color_tag,
      bullet_points_json,
      linked_character_ids_json,
      sync_status,
      created_at,
      updated_at
    )
  }

  /**
   * A null book_id counts characters whose book_id is NULL rather than returning 0; see
   * CountCharactersByBookIdQuery.
   */
  public fun countCharactersByBookId(book_id: Long?): Query<Long> =
      CountCharactersByBookIdQuery(book_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Pending characters are those with sync_status other than 0; this re-runs on any book_character
   * notification.
   */
  public fun <T : Any> selectPendingCharacters(mapper: (
    id: Long,
    string_id: String,
    book_id: Long?,
    series_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
    sync_status: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(-1378712093, arrayOf("book_character"), driver, "Note.sq", "selectPendingCharacters", "SELECT book_character.id, book_character.string_id, book_character.book_id, book_character.series_id, book_character.name, book_character.summary, book_character.is_public, book_character.color_tag, book_character.bullet_points_json, book_character.linked_character_ids_json, book_character.sync_status, book_character.created_at, book_character.updated_at FROM book_character WHERE sync_status != 0") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Maps pending character rows to Book_character.
   */
  public fun selectPendingCharacters(): Query<Book_character> =
      selectPendingCharacters { id, string_id, book_id, series_id, name, summary, is_public,
      color_tag, bullet_points_json, linked_character_ids_json, sync_status, created_at, updated_at
      ->
    Book_character(
      id,
      string_id,
      book_id,
      series_id,
      name,
      summary,
      is_public,
      color_tag,
      bullet_points_json,
      linked_character_ids_json,
      sync_status,
      created_at,
      updated_at
    )
  }

  /**
   * SQLite fills sync_status with 1 and both timestamps with the current Unix time in seconds, so
   * every note inserted here starts out pending. The returned QueryResult carries the driver's
   * affected-row count.
   */
  public fun insertNote(
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
  ): QueryResult<Long> {
    // Nine placeholders are declared; the literal 1 and the strftime calls are part of the SQL and
    // are not bound.
    val result = driver.execute(454911341, """
        |INSERT INTO book_note (string_id, book_id, content, is_public, position_ms, color_tag, note_type, linked_file_path, linked_file_name, sync_status, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, strftime('%s', 'now'), strftime('%s', 'now'))
        """.trimMargin(), 9) {
          // Bind indexes are zero-based and advance after each call, so the bind order must match
          // the placeholder order: string_id goes to 0, book_id to 1, and so on up to
          // linked_file_name at 8.
          var parameterIndex = 0
          bindString(parameterIndex++, string_id)
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, content)
          bindLong(parameterIndex++, is_public)
          // A null position_ms binds SQL NULL.
          bindLong(parameterIndex++, position_ms)
          bindString(parameterIndex++, color_tag)
          bindLong(parameterIndex++, note_type)
          bindString(parameterIndex++, linked_file_path)
          bindString(parameterIndex++, linked_file_name)
        }
    // Tells every listener registered on book_note, such as the note select queries above, to
    // re-run.
    notifyQueries(454911341) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * Keeps the caller's created_at and updated_at instead of the current time, but still marks the
   * row pending with sync_status 1. With INSERT OR IGNORE, a row that would break a constraint
   * such as a UNIQUE key is skipped without an error, and the result reports 0 rows.
   */
  public fun insertNoteFromImport(
    string_id: String,
    book_id: Long,
    content: String,
    is_public: Long,
    position_ms: Long?,
    color_tag: String?,
    note_type: Long,
    linked_file_path: String?,
    linked_file_name: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // Eleven placeholders: the nine note fields followed by the two timestamps.
    val result = driver.execute(549563708, """
        |INSERT OR IGNORE INTO book_note (string_id, book_id, content, is_public, position_ms, color_tag, note_type, linked_file_path, linked_file_name, sync_status, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)
        """.trimMargin(), 11) {
          var parameterIndex = 0
          bindString(parameterIndex++, string_id)
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, content)
          bindLong(parameterIndex++, is_public)
          bindLong(parameterIndex++, position_ms)
          bindString(parameterIndex++, color_tag)
          bindLong(parameterIndex++, note_type)
          bindString(parameterIndex++, linked_file_path)
          bindString(parameterIndex++, linked_file_name)
          // The timestamps take indexes 9 and 10, matching the last two placeholders in VALUES.
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, updated_at)
        }
    notifyQueries(549563708) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * Only content, is_public and color_tag change; position_ms, note_type and the linked file
   * fields keep their values. updated_at moves to now, and sync_status returns to 1, so a note
   * already marked synced becomes pending again. An unknown id updates 0 rows and raises no error.
   */
  public fun updateNote(
    content: String,
    is_public: Long,
    color_tag: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-807185539, """
        |UPDATE book_note
        |SET content = ?, is_public = ?, color_tag = ?, sync_status = 1, updated_at = strftime('%s', 'now')
        |WHERE id = ?
        """.trimMargin(), 4) {
          // id is bound last, at index 3, because the WHERE placeholder comes after the three SET
          // placeholders.
          var parameterIndex = 0
          bindString(parameterIndex++, content)
          bindLong(parameterIndex++, is_public)
          bindString(parameterIndex++, color_tag)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-807185539) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * Removes the note by local id; the result is 0 when no row matched.
   */
  public fun deleteNote(id: Long): QueryResult<Long> {
    val result = driver.execute(1253334879, """DELETE FROM book_note WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(1253334879) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * Matches on string_id, the same key markNotesSynced uses, rather than the local id.
   */
  public fun deleteNoteByStringId(string_id: String): QueryResult<Long> {
    val result = driver.execute(386376514, """DELETE FROM book_note WHERE string_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, string_id)
        }
    notifyQueries(386376514) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * string_id values are the identifiers whose notes get sync_status 0, which drops them from
   * selectPendingNotes.
   */
  public fun markNotesSynced(string_id: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per element, so three ids give "(?, ?, ?)".
    val string_idIndexes = createArguments(count = string_id.size)
    // The SQL text changes with the collection size, so the identifier is null and the driver
    // prepares a fresh statement instead of reusing a cached one.
    val result = driver.execute(null, """UPDATE book_note SET sync_status = 0 WHERE string_id IN $string_idIndexes""", string_id.size) {
          // forEachIndexed binds elements at indexes 0 to size-1 in iteration order; a duplicate
          // value only adds a placeholder that matches the same row.
          string_id.forEachIndexed { index, string_id_ ->
              bindString(index, string_id_)
          }
        }
    // Re-runs book_note listeners so pending-note observers see the rows leave the pending set.
    notifyQueries(-2108767316) { emit ->
      emit("book_note")
    }
    return result
  }

  /**
   * Works like insertNote: it starts the character with sync_status 1 and current timestamps.
   * book_id and series_id may each be null.
   */
  public fun insertCharacter(
    string_id: String,
    book_id: Long?,
    series_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1526676110, """
        |INSERT INTO book_character (string_id, book_id, series_id, name, summary, is_public, color_tag, bullet_points_json, linked_character_ids_json, sync_status, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, strftime('%s', 'now'), strftime('%s', 'now'))
        """.trimMargin(), 9) {
          // Nine binds in placeholder order; null book_id or series_id binds SQL NULL.
          var parameterIndex = 0
          bindString(parameterIndex++, string_id)
          bindLong(parameterIndex++, book_id)
          bindLong(parameterIndex++, series_id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, summary)
          bindLong(parameterIndex++, is_public)
          bindString(parameterIndex++, color_tag)
          bindString(parameterIndex++, bullet_points_json)
          bindString(parameterIndex++, linked_character_ids_json)
        }
    notifyQueries(1526676110) { emit ->
      emit("book_character")
    }
    return result
  }

  /**
   * No series_id or linked_character_ids_json parameters: the SQL writes NULL for both, so an
   * imported character can point only at a book. OR IGNORE skips a row that breaks a constraint,
   * and the result is 0.
   */
  public fun insertCharacterFromImport(
    string_id: String,
    book_id: Long?,
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // Still nine placeholders, because the two NULLs, the literal 1 and the timestamps are written
    // into the SQL.
    val result = driver.execute(899173661, """
        |INSERT OR IGNORE INTO book_character (string_id, book_id, series_id, name, summary, is_public, color_tag, bullet_points_json, linked_character_ids_json, sync_status, created_at, updated_at)
        |VALUES (?, ?, NULL, ?, ?, ?, ?, ?, NULL, 1, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, string_id)
          bindLong(parameterIndex++, book_id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, summary)
          bindLong(parameterIndex++, is_public)
          bindString(parameterIndex++, color_tag)
          bindString(parameterIndex++, bullet_points_json)
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, updated_at)
        }
    notifyQueries(899173661) { emit ->
      emit("book_character")
    }
    return result
  }

  /**
   * Overwrites every editable field, including both JSON strings exactly as given; passing null
   * clears them. book_id and series_id are left as they are. Like updateNote, it sets sync_status
   * to 1 and updated_at to now.
   */
  public fun updateCharacter(
    name: String,
    summary: String,
    is_public: Long,
    color_tag: String?,
    bullet_points_json: String?,
    linked_character_ids_json: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(369858174, """
        |UPDATE book_character
        |SET name = ?, summary = ?, is_public = ?, color_tag = ?, bullet_points_json = ?, linked_character_ids_json = ?, sync_status = 1, updated_at = strftime('%s', 'now')
        |WHERE id = ?
        """.trimMargin(), 7) {
          // id comes last, at index 6, after the six SET values.
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, summary)
          bindLong(parameterIndex++, is_public)
          bindString(parameterIndex++, color_tag)
          bindString(parameterIndex++, bullet_points_json)
          bindString(parameterIndex++, linked_character_ids_json)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(369858174) { emit ->
      emit("book_character")
    }
    return result
  }

  /**
   * Deletes the character by local id; listeners on book_character are then notified.
   */
  public fun deleteCharacter(id: Long): QueryResult<Long> {
    val result = driver.execute(-53434404, """DELETE FROM book_character WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-53434404) { emit ->
      emit("book_character")
    }
    return result
  }

  /**
   * Mirrors markNotesSynced for book_character: it builds one placeholder per string_id, passes a
   * null identifier because the SQL varies in length, and binds by element index.
   */
  public fun markCharactersSynced(string_id: Collection<String>): QueryResult<Long> {
    val string_idIndexes = createArguments(count = string_id.size)
    val result = driver.execute(null, """UPDATE book_character SET sync_status = 0 WHERE string_id IN $string_idIndexes""", string_id.size) {
          string_id.forEachIndexed { index, string_id_ ->
              bindString(index, string_id_)
          }
        }
    // Re-runs book_character listeners, including selectPendingCharacters.
    notifyQueries(-2072306413) { emit ->
      emit("book_character")
    }
    return result
  }

  /**
   * Being an inner class gives it the outer driver; it keeps book_id so each execute binds the
   * same value. The listener is attached to the whole book_note table, so a write to any book's
   * notes makes observers re-run this query.
   */
  private inner class SelectNotesByBookIdQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_note", listener = listener)
    }

    /**
     * The statement runs on every execute, not when the query object is built; notes come newest
     * first by created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1812102530, """SELECT book_note.id, book_note.string_id, book_note.book_id, book_note.content, book_note.is_public, book_note.position_ms, book_note.color_tag, book_note.sync_status, book_note.note_type, book_note.linked_file_path, book_note.linked_file_name, book_note.created_at, book_note.updated_at FROM book_note WHERE book_id = ? ORDER BY created_at DESC""", mapper, 1) {
      bindLong(0, book_id)
    }

    override fun toString(): String = "Note.sq:selectNotesByBookId"
  }

  /**
   * Holds the note id for re-execution and, like the other note queries, listens on book_note.
   */
  private inner class SelectNoteByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_note", listener = listener)
    }

    /**
     * Filters on the local id only; there is no ordering because it matches by key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1008191966, """SELECT book_note.id, book_note.string_id, book_note.book_id, book_note.content, book_note.is_public, book_note.position_ms, book_note.color_tag, book_note.sync_status, book_note.note_type, book_note.linked_file_path, book_note.linked_file_name, book_note.created_at, book_note.updated_at FROM book_note WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Note.sq:selectNoteById"
  }

  /**
   * Holds book_id for the count and re-runs on any book_note change.
   */
  private inner class CountNotesByBookIdQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_note", listener = listener)
    }

    /**
     * Bound with a single placeholder, so the count always reflects one book.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1106560177, """SELECT COUNT(*) FROM book_note WHERE book_id = ?""",
        mapper, 1) {
      bindLong(0, book_id)
    }

    override fun toString(): String = "Note.sq:countNotesByBookId"
  }

  /**
   * Listens on both book_note and book, so a change notified for either table re-runs the search,
   * for example a renamed book title.
   */
  private inner class SearchNotesQuery<out T : Any>(
    public val value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_note", "book", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_note", "book", listener = listener)
    }

    /**
     * The pattern '%' || ? || '%' matches the value anywhere in content. "tea" matches "Steam";
     * SQLite's default LIKE ignores ASCII case; % or _ inside value act as wildcards; and an empty
     * value matches every note. The inner JOIN drops notes whose book_id has no book row. At most
     * 100 rows come back, most recently updated first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(781263639, """
    |SELECT bn.id, bn.string_id, bn.book_id, bn.content, bn.is_public, bn.position_ms, bn.color_tag, bn.sync_status, bn.note_type, bn.linked_file_path, bn.linked_file_name, bn.created_at, bn.updated_at, b.title AS book_title, b.author AS book_author
    |FROM book_note bn
    |JOIN book b ON bn.book_id = b.id
    |WHERE bn.content LIKE '%' || ? || '%'
    |ORDER BY bn.updated_at DESC
    |LIMIT 100
    """.trimMargin(), mapper, 1) {
      // The single placeholder inside the LIKE expression gets the raw search text.
      bindString(0, value)
    }

    override fun toString(): String = "Note.sq:searchNotes"
  }

  /**
   * book_id is Long? so the SQL below can switch between = and IS.
   */
  private inner class SelectCharactersByBookIdQuery<out T : Any>(
    public val book_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_character", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_character", listener = listener)
    }

    /**
     * In SQL, book_id = NULL is never true, so a null argument switches to IS. For example, null
     * gives "WHERE book_id IS ?" bound to NULL and returns characters without a book, while 5
     * gives "= ?". Because the text differs between the two cases, the identifier is null and no
     * cached statement is reused. Rows are sorted by name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT book_character.id, book_character.string_id, book_character.book_id, book_character.series_id, book_character.name, book_character.summary, book_character.is_public, book_character.color_tag, book_character.bullet_points_json, book_character.linked_character_ids_json, book_character.sync_status, book_character.created_at, book_character.updated_at FROM book_character WHERE book_id ${ if (book_id == null) "IS" else "=" } ? ORDER BY name ASC""", mapper, 1) {
      // bindLong takes a nullable value and binds SQL NULL for null, which pairs with the IS form.
      bindLong(0, book_id)
    }

    override fun toString(): String = "Note.sq:selectCharactersByBookId"
  }

  /**
   * Holds series_id for re-execution and listens on book_character.
   */
  private inner class SelectCharactersBySeriesIdQuery<out T : Any>(
    public val series_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_character", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_character", listener = listener)
    }

    /**
     * Uses the same IS/= switch as the book query, applied to series_id, also sorted by name with
     * a null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT book_character.id, book_character.string_id, book_character.book_id, book_character.series_id, book_character.name, book_character.summary, book_character.is_public, book_character.color_tag, book_character.bullet_points_json, book_character.linked_character_ids_json, book_character.sync_status, book_character.created_at, book_character.updated_at FROM book_character WHERE series_id ${ if (series_id == null) "IS" else "=" } ? ORDER BY name ASC""", mapper, 1) {
      // A null series_id is bound as SQL NULL for the IS comparison.
      bindLong(0, series_id)
    }

    override fun toString(): String = "Note.sq:selectCharactersBySeriesId"
  }

  /**
   * Holds the character id and listens on book_character.
   */
  private inner class SelectCharacterByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_character", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_character", listener = listener)
    }

    /**
     * Looks up one character by local id; the SQL is constant, so it keeps a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1547065827, """SELECT book_character.id, book_character.string_id, book_character.book_id, book_character.series_id, book_character.name, book_character.summary, book_character.is_public, book_character.color_tag, book_character.bullet_points_json, book_character.linked_character_ids_json, book_character.sync_status, book_character.created_at, book_character.updated_at FROM book_character WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Note.sq:selectCharacterById"
  }

  /**
   * Counts characters for a book, or characters without a book when book_id is null.
   */
  private inner class CountCharactersByBookIdQuery<out T : Any>(
    public val book_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("book_character", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("book_character", listener = listener)
    }

    /**
     * The same IS/= switch as SelectCharactersByBookIdQuery; COUNT(*) returns a single row, 0 when
     * nothing matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT COUNT(*) FROM book_character WHERE book_id ${ if (book_id == null) "IS" else "=" } ?""",
        mapper, 1) {
      // Binds the nullable book_id into the single placeholder.
      bindLong(0, book_id)
    }

    override fun toString(): String = "Note.sq:countCharactersByBookId"
  }
}
