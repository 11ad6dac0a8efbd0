/*
 * Exercises the SQLDelight-backed library storage against an in-memory SQLite database. Field
 * initialisers build the schema on a JDBC driver, and `close()` releases it after each test. Most
 * tests wrap the database in `BookDatabaseImpl`, write rows, then read them back through lookups,
 * searches and the first emission of the observable flows. The list test passes that same book
 * store into `BookListRepositoryImpl`. The last test calls the generated query objects directly.
 * Suspend calls run inside `runBlocking`.
 */
package com.draroren.librarian.core

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.draroren.librarian.data.database.BookDatabaseImpl
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.BookListRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DatabaseTest {
    /**
     * The `also` block creates the tables before `LibrarianDatabase` wraps the driver; otherwise
     * the first query would hit missing tables. An in-memory SQLite database lives only as long as
     * this connection.
     */
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { LibrarianDatabase.Schema.create(it) }
    private val database = LibrarianDatabase(driver)

    /**
     * Closing the driver discards the in-memory database, so no rows carry into another test.
     */
    @AfterTest
    fun close() = driver.close()

    @Test
    fun libraryRecordsAreStoredUpdatedAndReturned() = runBlocking {
        val books = BookDatabaseImpl(database)
        books.upsert(Book(id = 1, title = "Dune", author = "Frank Herbert", contentPath = "Dune", isDownloaded = true))
        books.upsert(Book(id = 2, title = "Emma", author = "Jane Austen", contentPath = "Emma", isDownloaded = true))
        // Upserting id 1 again replaces the first Dune row rather than adding a third. The
        // assertions below expect two titles, position 5000 and status Reading.
        books.upsert(Book(id = 1, title = "Dune", author = "Frank Herbert", contentPath = "Dune", isDownloaded = true,
            positionMs = 5_000, durationMs = 10_000, status = BookStatus.Reading))

        assertEquals(listOf("Dune", "Emma"), books.getAllBooks().map { it.title })
        assertEquals(5_000, books.getBookById(1)?.positionMs)
        assertEquals(BookStatus.Reading, books.getBookById(1)?.status)
        assertEquals("Emma", books.getBookByPath("Emma")?.title)
        // Sorted before comparing, so the assertion does not depend on the order the query
        // returns.
        assertEquals(listOf("Dune", "Emma"), books.getDownloadedContentPaths().sorted())
        // Lower-case "aust" is expected to match "Jane Austen", so the search must match part of
        // the author and ignore case.
        assertEquals(listOf("Emma"), books.searchBooks("aust").map { it.title })
        // Only Dune was stored with Reading status, so filtering on "Reading" leaves one title.
        assertEquals(listOf("Dune"), books.observeLibraryBooks("Reading", "TITLE", "ASC", "", 50, 0).first().map { it.title })
        assertEquals(listOf("Frank Herbert", "Jane Austen"), books.getDistinctAuthors())

        // After book 2 is marked Finished, the finished-keys flow reports local id 2 only; Dune is
        // still Reading.
        books.updateProgressFields(2, 10_000, null, true, BookStatus.Finished.name, 1L)
        assertEquals(setOf(2), books.observeFinishedBookKeys().first().localIds)

        books.delete(1)
        assertNull(books.getBookById(1))
    }

    @Test
    fun progressSortDescendingShowsTheMostProgressedBookFirst() = runBlocking {
        val books = BookDatabaseImpl(database)
        books.upsert(Book(id = 1, title = "Dune", contentPath = "Dune", isDownloaded = true, positionMs = 2_000, durationMs = 10_000))
        books.upsert(Book(id = 2, title = "Emma", contentPath = "Emma", isDownloaded = true, positionMs = 8_000, durationMs = 10_000))

        // Dune is at 2000 of 10000 ms (20%) and Emma at 8000 of 10000 ms (80%), so descending
        // progress puts Emma first. The empty first argument keeps both books.
        assertEquals(listOf("Emma", "Dune"), books.observeLibraryBooks("", "PROGRESS", "DESCENDING", "", 50, 0).first().map { it.title })
    }

    @Test
    fun aListPageShowsTheCatalogBooksAddedFromBrowse() = runBlocking {
        val books = BookDatabaseImpl(database)
        // Browsing a catalog book caches it; the add-to-list sheet stores its catalog id.
        books.cacheCatalogBook(Book(id = 42, title = "Night Trains", author = "Ivo Grant"))
        // The repository shares this database and book store, so the row cached above is visible
        // when the list is read.
        val lists = BookListRepositoryImpl(database, books, BookApi(HttpClient(CIO)))
        val list = lists.createList("Road Trip Stories")
        lists.addBookToList(list.id, 42)

        // Book 42 was only cached, never upserted as downloaded, yet the list page still returns
        // it.
        assertEquals(listOf("Night Trains"), lists.observeBooksInList(list.id).first().map { it.title })
    }

    @Test
    fun preferencesAndCommunityHistoryRoundTrip() {
        val prefs = database.preferencesQueries
        prefs.insertOrReplace("k", "1")
        // Writing the same key twice leaves a single row holding the latest value; `executeAsOne`
        // would throw if two rows matched.
        prefs.insertOrReplace("k", "2")
        assertEquals("2", prefs.selectByKey("k").executeAsOne().value_)
        prefs.deleteByKey("k")
        assertNull(prefs.selectByKey("k").executeAsOneOrNull())

        val history = database.communityHistoryQueries
        history.upsertEntry("srv", "MESSAGE", "RECEIVED", 7, 100, "Hi", "Hello", 3, "Ann", null, null, null, null, null)
        // One RECEIVED and one SENT entry are stored for server "srv". Selecting by "RECEIVED"
        // yields only remote id 7, and the unread count is expected to be 1.
        history.upsertEntry("srv", "MESSAGE", "SENT", 8, 200, null, "Reply", 3, "Ann", null, null, null, null, null)
        assertEquals(listOf(7L), history.selectHistory("srv", "RECEIVED").executeAsList().map { it.remote_id })
        assertEquals(1L, history.countUnreadMessages("srv").executeAsOne())
        // Marking remote id 7 as read drops the unread count for "srv" to zero.
        history.markMessageRead(300, "srv", 7)
        assertEquals(0L, history.countUnreadMessages("srv").executeAsOne())
        // History is scoped by server id, so another server sees none of the "srv" entries.
        assertTrue(history.selectHistory("other", "RECEIVED").executeAsList().isEmpty())
    }
}
