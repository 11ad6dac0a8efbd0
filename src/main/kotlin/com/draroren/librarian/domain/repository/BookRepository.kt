package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.domain.model.BackendBookProgress
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.toBackendBookProgress
import com.draroren.librarian.domain.model.toSyncBookStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Repository interface for the Books feature.
 */
interface BookRepository {

    fun observeSyncProgress(): Flow<SyncProgress>

    // ──────────────────────────────────────────────
    // Book Discovery & Importation
    // ──────────────────────────────────────────────

    /**
     * Scan and package local files for the given [bookId] into the local library.
     */
    suspend fun scanAndImportBook(
        bookId: Int,
        contentPath: String,
        serverBook: Book?
    ): Result<Book>

    /**
     * Re-read metadata for a book from its [contentPath].
     */
    suspend fun refreshMetadata(
        bookId: Int,
        contentPath: String
    ): Result<Book>

    /** Pull a book from the server. */
    suspend fun pullBookFromServer(bookId: Int): Result<Book>

    // ──────────────────────────────────────────────
    // Reading / Playback Tracking
    // ──────────────────────────────────────────────

    /**
     * Update playback position.
     *
     * @param bookId          Book ID
     * @param positionMs      Position in ms
     * @param currentChapterIndex Current chapter index
     * @param isFinished      Has the user finished the book?
     */
    suspend fun updateProgress(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean
    ): Result<Unit>

    /**
     * Apply progress pulled from the sync server. The default ignores
     * [playedAtMs] and delegates to [updateProgress].
     */
    suspend fun updateProgressFromRemote(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playedAtMs: Long
    ): Result<Unit> = updateProgress(bookId, positionMs, currentChapterIndex, isFinished)

    suspend fun addBookmark(bookId: Int, positionMs: Long, title: String, note: String?, chapterIndex: Int?, chapterTitle: String?): Result<Unit>
    suspend fun removeBookmark(bookId: Int, bookmarkId: String): Result<Unit>
    suspend fun updateBookmark(bookId: Int, bookmarkId: String, title: String, note: String?): Result<Unit>
    suspend fun updateFromServer(serverBook: Book): Result<Unit>
    suspend fun updateBookLocally(updatedBook: Book): Result<Unit>

    /**
     * Files on disk are kept unless deleteFiles is passed as true.
     */
    suspend fun deleteBook(bookId: Int, deleteFiles: Boolean = false): Result<Unit>

    suspend fun syncAllBooks(): Result<Unit>

    suspend fun validateBooks(): Result<Unit>

    /**
     * The default reports success with an empty id list, which callers cannot tell apart from a
     * sync that found nothing.
     */
    suspend fun syncLibrary(): Result<List<Int>> = Result.success(emptyList())

    suspend fun linkLocalFiles(libraryPath: String): Result<Unit>

    // ──────────────────────────────────────────────
    // Aggregate Data
    // ──────────────────────────────────────────────

    /** Distinct author names in the local library. */
    suspend fun getDistinctAuthors(): List<String>

    /** Distinct narrator names in the local library. */
    suspend fun getDistinctNarrators(): List<String>

    /** Distinct series names in the local library. */
    suspend fun getDistinctSeries(): List<String>

    /** Distinct genre names in the local library. */
    suspend fun getDistinctGenres(): List<String>

    // ──────────────────────────────────────────────
    // API Integration
    // ──────────────────────────────────────────────


    suspend fun updateMatch(bookId: Int, apiId: Int?, isDismissed: Boolean): Result<Unit>

    /**
     * Update the external API ids stored for a book.
     */
    suspend fun updateApiIds(bookId: Int, apiId: Int?, authorId: Int?, seriesId: Int?): Result<Unit>

    /**
     * Apply a match with [apiId] using the metadata in [resolvedBook].
     */
    suspend fun applyMatchWithMetadata(
        bookId: Int,
        apiId: Int,
        resolvedBook: Book
    ): Result<Unit>

    /**
     * The result is a list of books, so one failure fails the whole batch rather than a single
     * book.
     */
    suspend fun batchFetchMetadata(
        books: List<Book>
    ): Result<List<Book>>

    // Listening session tracking
    suspend fun saveListeningSession(session: ListeningSession): Result<Unit>

    // ──────────────────────────────────────────────
    // Queries
    // ──────────────────────────────────────────────

    fun observeBooks(): Flow<List<Book>>

    /**
     * The default emits a single empty FinishedBookKeys and then completes, so collectors never
     * see later changes unless an implementation overrides it.
     */
    fun observeFinishedBookKeys(): Flow<FinishedBookKeys> = flowOf(FinishedBookKeys())

    /** Filtered, sorted, paged library read; the default wraps [observeBooks] unpaged. */
    fun observeLibraryBooks(
        filter: String,
        sort: String,
        sortDirection: String,
        searchQuery: String,
        limit: Int,
        offset: Int = 0
    ): Flow<LibraryPage> = observeBooks().map { books -> LibraryPage(books, false) }

    // Observe a single book
    fun observeBook(bookId: Int): Flow<Book?>

    /**
     * Callers that need the full list without error handling use getOrDefault, as getSyncBookStats
     * does below.
     */
    suspend fun getAllBooks(): Result<List<Book>>

    /**
     * A successful result may still carry null, which is separate from a failure.
     */
    suspend fun getBook(bookId: Int): Result<Book?>

    /**
     * There is no Result wrapper here, so a missing entry and a failed read both come back as
     * null.
     */
    suspend fun getCachedCatalogBook(bookId: Int): Book?

    suspend fun cacheCatalogBook(book: Book)

    suspend fun getBookByPath(path: String): Result<Book?>

    suspend fun getLocalBooks(): Result<List<Book>>

    suspend fun searchBooks(query: String): Result<List<Book>>

    suspend fun getTodayListeningTime(): Result<Long>
    suspend fun getRecentListeningSessions(limit: Int): Result<List<ListeningSession>>

    suspend fun getReadingHistory(
        groupBy: String = "month",
        year: Int? = null,
        limit: Int = 12
    ): HistoryResponse?

    /** Stats for finished books. */
    suspend fun getFinishedBookStats(): List<BookStats>

    /** Stats used for sync, built from all books. */
    suspend fun getSyncBookStats(): List<BookStats> {
        // A failed getAllBooks is treated as an empty library here, so callers get an empty list
        // rather than an error, and books whose toSyncBookStats yields null are dropped.
        val books = getAllBooks().getOrDefault(emptyList())
        return books.mapNotNull { it.toSyncBookStats() }
    }

    /** Listening progress for one backend profile. */
    suspend fun getBackendBookProgress(backendId: String): List<BackendBookProgress> {
        // As with sync stats, a failed getAllBooks gives an empty list, so a read error looks the
        // same as a profile with no progress.
        val books = getAllBooks().getOrDefault(emptyList())
        return books.toBackendBookProgress(backendId)
    }
}
