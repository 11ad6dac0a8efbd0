package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.data.remote.dto.BatchBookResponse
import com.draroren.librarian.data.remote.dto.BatchQuery
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BookmarkDto
import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.data.remote.dto.ClientEventResponse
import com.draroren.librarian.data.remote.dto.CreateBookmarkRequest
import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.remote.dto.FileChunksResponse
import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.data.remote.dto.GenreSeriesResponse
import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.data.remote.dto.ListeningSessionReport
import com.draroren.librarian.data.remote.dto.ListeningStatsDto
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.data.remote.dto.SyncResponse
import com.draroren.librarian.data.remote.dto.TagCountDto
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.domain.model.Book

/**
 * Error contracts are mixed: members returning Result report failure as a value, while the rest
 * return plain DTOs and can only signal failure by throwing, so callers must handle each style.
 * Several members have default bodies that fall back to a simpler call and drop arguments.
 * getAllSeriesSorted ignores sort and search, getSeriesWithTags ignores favorites and tagSpecs,
 * and the *WithTags variants ignore tagSpecs. An implementation that does not override them
 * returns unfiltered results, with nothing to tell the caller that the filter was skipped. The two
 * Discovery defaults also differ. refreshDiscoveryShelves reports success without doing any work,
 * but dismissDiscoveryShelf fails with UnsupportedOperationException. Code that checks for failure
 * therefore only sees the dismissal as unsupported. setBrowseCacheOwner defaults to a no-op, so a
 * later call on an implementation without a cache leaves nothing tied to the user.
 */
interface BookRepository {
    /**
     * Fetch the most recent books.
     *
     * @param page Page number (1-based)
     * @param perPage Number of books per page
     * @return BooksResponse containing list of recent books and pagination info
     * @throws Exception if the API call fails
     */
    suspend fun getRecentBooks(page: Int = 1, perPage: Int = 20): BooksResponse

    /**
     * Fetch books filtered by genre.
     *
     * @param genreId The ID of the genre to filter by
     * @param page Page number (1-based)
     * @param perPage Number of books per page
     * @return BooksResponse containing list of books and pagination info
     * @throws Exception if the API call fails
     */
    suspend fun getBooksByGenre(genreId: Int, page: Int = 1, perPage: Int = 20): BooksResponse

    /**
     * Get books by author ID
     */
    suspend fun getBooksByAuthor(
        authorId: Int,
        page: Int = 1,
        perPage: Int = 20,
        sort: String? = null,
        order: String? = null,
        tagSpecs: List<String> = emptyList()
    ): BooksResponse

    /**
     * Get books by author and genre
     */
    suspend fun getBooksByAuthorAndGenre(
        authorId: Int,
        genreId: Int,
        page: Int = 1,
        perPage: Int = 100,
        tagSpecs: List<String> = emptyList()
    ): BooksResponse

    /**
     * Get books by series ID
     */
    suspend fun getBooksBySeries(
        seriesId: Int,
        page: Int = 1,
        perPage: Int = 20,
        sort: String? = null,
        order: String? = null
    ): BooksResponse

    /**
     * Search books with optional filters
     */
    suspend fun searchBooks(request: SearchRequest): BooksResponse

    /**
     * Autocomplete authors for search
     */
    suspend fun getAutocompleteAuthors(query: String): List<AuthorDto>

    /**
     * Autocomplete series for search
     */
    suspend fun getAutocompleteSeries(query: String): List<SeriesDto>

    /**
     * Get all available genres
     */
    suspend fun getGenres(): List<GenreDto>

    /**
     * Get all authors with pagination
     */
    suspend fun getAllAuthors(page: Int = 1, perPage: Int = 50, sort: String = "name_asc", search: String? = null): AuthorsResponse

    /**
     * Get authors filtered by genre, paginated and sorted.
     * Accepts either genreId or genreName.
     */
    suspend fun getAuthorsByGenre(genreId: Int? = null, genreName: String? = null, page: Int = 1, perPage: Int = 50, sort: String = "name_asc", search: String? = null): AuthorsResponse

    /**
     * Get all series with pagination
     */
    suspend fun getAllSeries(page: Int = 1, perPage: Int = 50): SeriesResponse

    /**
     * Get all series with pagination and an explicit backend sort key.
     * The default ignores [sort] and [search].
     */
    suspend fun getAllSeriesSorted(
        page: Int,
        perPage: Int,
        sort: String,
        search: String?
    ): SeriesResponse = getAllSeries(page = page, perPage = perPage)

    /**
     * Get series with an active tag-filter stack.
     * The default ignores [favorites] and [tagSpecs].
     */
    suspend fun getSeriesWithTags(
        page: Int = 1,
        perPage: Int = 50,
        favorites: Boolean = false,
        tagSpecs: List<String> = emptyList()
    ): SeriesResponse = getAllSeries(page = page, perPage = perPage)

    /**
     * Get series by ID with details
     */
    suspend fun getSeriesById(id: Int): SeriesDto

    /**
     * Get author by ID with details
     */
    suspend fun getAuthorById(id: Int): AuthorDto

    /**
     * Bind the local browse cache to a user.
     * Implementations without a cache can ignore this.
     */
    suspend fun setBrowseCacheOwner(userId: String) = Unit

    /**
     * Toggle author favorite status
     * @param id Author ID
     * @param isFavorite true to save, false to unsave
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun toggleAuthorFavorite(id: Int, isFavorite: Boolean)

    /**
     * Toggle series favorite status
     * @param id Series ID
     * @param isFavorite true to save, false to unsave
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun toggleSeriesFavorite(id: Int, isFavorite: Boolean)

    /**
     * Get all saved/favorite authors
     * @return List of favorite authors
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getFavoriteAuthors(): List<AuthorDto>

    /**
     * Get all saved/favorite series
     * @return List of favorite series
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getFavoriteSeries(): List<SeriesDto>

    /**
     * Get book by API ID
     * @param bookId The API ID of the book
     * @return BookDto containing book details
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getBookById(bookId: Int): BookDto

    /**
     * Pull book metadata from server and return as Book
     * @param bookId The API ID of the book
     * @return Result with Book on success, or error on failure
     */
    suspend fun pullBookFromServer(bookId: Int): Result<Book>

    /**
     * Tag write for the tag-chip editor row.
     *
     * @param scope the scope the tags are written for
     * @param tags  tag set for the scope
     */
    suspend fun updateBookTags(
        bookId: Int?,
        title: String,
        author: String?,
        scope: String,
        groupId: Int?,
        tags: List<String>
    ): Result<Unit>

    /**
     * Post read-state changes to the server.
     */
    suspend fun markBookRead(bookId: Int, isRead: Boolean): Result<Unit>

    /**
     * Get download manifest for a book
     * @param bookId The API ID of the book
     * @param includeChunks Whether to include chunked file information (default: false)
     * @param includeChecksums Whether to include checksums for each file (default: true)
     * @return DownloadManifestResponse containing file list
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getBookDownloadManifest(
        bookId: Int,
        includeChunks: Boolean = false,
        includeChecksums: Boolean = true
    ): DownloadManifestResponse

    /**
     * Get chunk list for a specific file
     * @param bookId The API ID of the book
     * @param filename The filename to get chunks for
     * @return FileChunksResponse containing chunk information
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getFileChunks(bookId: Int, filename: String): FileChunksResponse

    /**
     * Update reading progress on server
     * @param bookId The API ID of the book
     * @param positionMs Current playback position in milliseconds
     * @param progress Progress percentage (0-100)
     * @param currentChapter Current chapter number (optional)
     * @param currentChapterName Current chapter name (optional)
     * @return Result with success or failure
     */
    suspend fun updateReadingProgress(
        bookId: Int,
        positionMs: Long,
        progress: Int,
        currentChapter: Int? = null,
        currentChapterName: String? = null,
        title: String? = null,
        author: String? = null,
        apiId: Int? = null
    ): Result<Unit>

    /**
     * Get reading progress from server
     * @param bookId The API ID of the book
     * @return ReadingProgressDto containing progress data
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getReadingProgress(bookId: Int): ReadingProgressDto?

    /**
     * Get all reading progress from server
     * @return List of all user's reading progress entries
     * @throws IOException on network failure
     * @throws HttpException on HTTP error
     */
    suspend fun getAllReadingProgress(): List<ReadingProgressDto>

    /**
     * Listening statistics.
     */
    suspend fun getStatisticsOverview(period: String): StatisticsOverviewResponse
    /**
     * Both date bounds are nullable and default to null, so a caller can omit either end of the
     * range. The limit default of 365 is one year of rows if each entry covers a single day. A
     * caller that widens the range without raising the limit may get a truncated result. The
     * return type is not a Result, so a failed fetch reaches the caller as an exception.
     */
    suspend fun getDailyStats(
        startDate: String? = null,
        endDate: String? = null,
        limit: Int = 365
    ): DailyStatsResponse
    /**
     * groupBy and limit work together. With the default "month" grouping, a limit of 12 covers one
     * year of buckets, but changing groupBy alone changes how much time those 12 buckets span.
     * year is nullable and defaults to null, so omitting it sends no year argument to the
     * implementation. Like the other statistics reads, this throws on failure instead of returning
     * a Result.
     */
    suspend fun getReadingHistory(
        groupBy: String = "month",
        year: Int? = null,
        limit: Int = 12
    ): HistoryResponse?
    /**
     * This returns Unit rather than Result, unlike sendClientEvent. A failed report can therefore
     * only reach the caller as an exception, or be absorbed inside the implementation. Callers
     * that must not be interrupted by statistics reporting need their own handling around it.
     */
    suspend fun reportListeningStatistics(stats: ListeningStatsDto)
    /**
     * This follows the same contract as reportListeningStatistics: no Result and no response
     * value. The caller gets no acknowledgement that the session was stored, and any failure shows
     * up only as a thrown exception.
     */
    suspend fun reportListeningSession(session: ListeningSessionReport)

    /** Emit a discrete client-side analytics event. */
    suspend fun sendClientEvent(event: ClientEventDto): Result<ClientEventResponse>

    /**
     * Get bookmarks for a book
     */
    suspend fun getBookmarks(bookId: Int): List<BookmarkDto>

    /**
     * Create a bookmark
     */
    suspend fun createBookmark(bookId: Int, request: CreateBookmarkRequest): BookmarkDto

    /**
     * Delete a bookmark
     */
    suspend fun deleteBookmark(bookmarkId: String): Result<Unit>

    /**
     * Batch sync reading progress; the response ([SyncResponse]) carries
     * the server's verdict.
     */
    suspend fun syncReadingProgress(requests: List<SyncProgressItem>): Result<SyncResponse>

    /**
     * Batch fetch book metadata. Returns [BatchBookResponse] entries for
     * the books the server resolved.
     */
    suspend fun fetchBatchMetadata(bookIds: List<Int>, queries: List<BatchQuery>): Result<List<BatchBookResponse>>

    /**
     * Get books with locally modified reading progress (for sync)
     * @param limit Max count to return
     */
    suspend fun getDirtyProgressBooks(limit: Int): List<Book>

    /**
     * Clear the dirty flag for a book (progress confirmed synced)
     */
    suspend fun markProgressClean(bookId: Int)

    /** Account-specific Discovery shelves. */
    suspend fun getDiscoveryShelves(perPage: Int = 10): List<DiscoveryShelfDto>

    /**
     * Ask the backend to refresh Discovery shelves. The default reports
     * success without doing anything.
     */
    suspend fun refreshDiscoveryShelves(): Result<Unit> = Result.success(Unit)

    /** Dismiss a Discovery shelf. */
    suspend fun dismissDiscoveryShelf(shelfKey: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("Discovery dismissal is not supported by this backend"))

    /** Paginated drill-down books for a shelf. */
    suspend fun getShelfBooks(
        shelfKey: String,
        page: Int = 1,
        perPage: Int = 20
    ): ShelfBooksResponse

    /**
     * Paginated drill-down books for a shelf narrowed by tag specs.
     * The default ignores [filters] and behaves like [getShelfBooks].
     */
    suspend fun getShelfBooksWithTags(
        shelfKey: String,
        page: Int = 1,
        itemsPerPage: Int = 20,
        filters: List<String>
    ): ShelfBooksResponse = getShelfBooks(shelfKey, page, itemsPerPage)

    /** Single random book independent of UI pagination. */
    suspend fun getSurpriseBook(): BookDto?

    /** Counted books for a Genre pill. */
    suspend fun getGenreBooks(
        genre: String,
        sort: String = "recent",
        page: Int = 1,
        perPage: Int = 24
    ): GenreBooksResponse

    /**
     * Counted books for a Genre pill narrowed by tag specs.
     * The default ignores [tagSpecs] and behaves like [getGenreBooks].
     */
    suspend fun getGenreBooksWithTags(
        genre: String,
        sort: String = "recent",
        page: Int = 1,
        perPage: Int = 24,
        tagSpecs: List<String>
    ): GenreBooksResponse = getGenreBooks(genre, sort, page, perPage)

    /** Counted series for a Genre pill. */
    suspend fun getGenreSeries(
        genre: String,
        sort: String = "alpha",
        page: Int = 1,
        perPage: Int = 24
    ): GenreSeriesResponse

    /**
     * Counted series for a Genre pill narrowed by tag specs.
     * The default ignores [tagSpecs] and behaves like [getGenreSeries].
     */
    suspend fun getGenreSeriesWithTags(
        genre: String,
        sort: String = "alpha",
        page: Int = 1,
        perPage: Int = 24,
        tagSpecs: List<String>
    ): GenreSeriesResponse = getGenreSeries(genre, sort, page, perPage)

    /** Books inside a series, optionally intersected with Genre ids. */
    suspend fun getSeriesBooks(
        seriesId: Int,
        genreIds: List<Int> = emptyList(),
        page: Int = 1,
        perPage: Int = 100
    ): SeriesBooksResponse

    /**
     * Narrow an already-open series by active Browse-pill specs.
     * The default ignores [tagSpecs].
     */
    suspend fun getSeriesBooksWithTags(
        seriesId: Int,
        tagSpecs: List<String>,
        page: Int = 1,
        perPage: Int = 100
    ): SeriesBooksResponse = getSeriesBooks(
        seriesId = seriesId,
        page = page,
        perPage = perPage
    )

    // ==================== Tag Filters ====================

    /** Get this user's tag filters. */
    suspend fun getMyTagFilters(): List<TagFilterDto>

    /** Add a tag filter with the given mode. */
    suspend fun addMyTagFilter(tag: String, mode: String): TagFilterDto

    /** Delete a tag filter by id. */
    suspend fun deleteMyTagFilter(filterId: Int): Result<Unit>

    // ==================== Tags ====================

    /** All tags with their counts. */
    suspend fun getAllTags(): List<TagCountDto>

    /** Most-used tag names. */
    suspend fun getPopularTags(limit: Int = 20): List<String>
}
