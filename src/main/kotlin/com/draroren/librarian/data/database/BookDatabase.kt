package com.draroren.librarian.data.database

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.model.ListeningSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Abstract interface for book databases.
 */
interface BookDatabase {
    // Book operations
    suspend fun getAllBooks(): List<Book>
    suspend fun getBookById(id: Int): Book?
    suspend fun getBookByPath(path: String): Book?
    suspend fun getBooksByIds(ids: List<Int>): List<Book>
    suspend fun getLocalBooks(): List<Book>
    suspend fun getDownloadedContentPaths(): List<String>
    suspend fun getRecentBooks(limit: Int): List<Book>
    suspend fun searchBooks(query: String): List<Book>
    suspend fun upsert(book: Book)
    suspend fun updateApiIds(bookId: Int, apiId: Int?, authorId: Int?, seriesId: Int?)
    suspend fun delete(bookId: Int)

    // Reactive queries -- emit new values when data changes
    fun observeBooks(): Flow<List<Book>>
    /**
     * The default emits one empty FinishedBookKeys and then completes, so collectors never see
     * later changes unless an implementation overrides it.
     */
    fun observeFinishedBookKeys(): Flow<FinishedBookKeys> = flowOf(
        FinishedBookKeys()
    )
    /**
     * The default ignores every argument, including limit and offset, and returns the whole
     * observeBooks() stream. Filtering, sorting and paging happen only in an override.
     */
    fun observeLibraryBooks(
        filter: String,
        sort: String,
        sortDirection: String,
        searchQuery: String,
        limit: Int,
        offset: Int = 0,
    ): Flow<List<Book>> = observeBooks()
    fun observeBook(id: Int): Flow<Book?>

    // Distinct values derived from local books
    suspend fun getDistinctAuthors(): List<String>
    suspend fun getDistinctNarrators(): List<String>
    suspend fun getDistinctSeries(): List<String>

    suspend fun clearAll()

    // Stats operations
    suspend fun saveListeningSession(
        bookId: Int,
        startTime: Long,
        endTime: Long,
        playbackSpeed: Float,
        actualDuration: Long,
        adjustedDuration: Long,
        bookTitle: String? = null,
        bookAuthor: String? = null,
    )
    /** Returns total listening time for today */
    suspend fun getTodayListeningTime(): Long
    /** Returns total listening time for current month */
    suspend fun getThisMonthListeningTime(): Long
    suspend fun getRecentListeningSessions(limit: Int): List<ListeningSession>

    // Metadata cache operations
    suspend fun getCachedAuthors(): List<AuthorDto>
    suspend fun cacheAuthors(authors: List<AuthorDto>)
    suspend fun getAuthorsCacheCount(): Int
    suspend fun clearAuthorCache()

    suspend fun getCachedSeries(): List<SeriesDto>
    suspend fun cacheSeries(series: List<SeriesDto>)
    suspend fun getSeriesCacheCount(): Int
    suspend fun clearSeriesCache()

    suspend fun getCachedGenres(): List<GenreDto>
    suspend fun cacheGenres(genres: List<GenreDto>)
    suspend fun getGenresCacheCount(): Int
    suspend fun clearGenreCache()

    // Catalog cache operations
    suspend fun getCachedCatalogBooks(ids: List<Int>): List<Book>
    suspend fun cacheCatalogBook(book: Book)

    // Sync cache tracking operations
    suspend fun getLastSyncTimestamp(cacheType: String): Long
    suspend fun updateLastSyncTimestamp(cacheType: String, timestamp: Long)
    /**
     * The default expiration is 60 * 60 * 1000 = 3,600,000 ms, one hour, unless the caller passes
     * its own.
     */
    suspend fun isCacheStale(cacheType: String, expirationMs: Long = 60 * 60 * 1000): Boolean

    // Progress field updates
    suspend fun updateProgressFields(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        status: String,
        lastPlayedAt: Long
    )

    // Progress flush operations
    suspend fun getDirtyProgressBooks(limit: Int): List<Book>
    suspend fun markProgressDirty(bookId: Int)
    suspend fun markProgressClean(bookId: Int)
    suspend fun markProgressCleanBatch(bookIds: List<Int>)

    // Local export tracking
    /** Books pending export. */
    suspend fun getExportPendingBooks(limit: Int): List<ExportPending>
    /** Marks a book as having a local change that needs to be re-exported. */
    suspend fun markExportDirty(bookId: Int)
    /** Records a successful export of a book at [seq]. */
    suspend fun markExported(bookId: Int, seq: Long)

    // Book-id merge
    suspend fun mergeBooksInto(survivor: Book, losers: List<Int>, newContentPath: String?)
    suspend fun getBookAliasTarget(oldId: Int): Int?

    // Generic preference storage (key-value)
    suspend fun getPreference(key: String): String? = null
    suspend fun setPreference(key: String, value: String) {}
}
