/*
 * Serves book, author, series, genre, shelf, tag, progress, bookmark and statistics data to the
 * app from a Ktor HttpClient, the typed BookApi, the local BookDatabase and the BlockRepository.
 * The book listings call the REST endpoints with a fixed language filter and then remove blocked
 * books, using one snapshot of the block list per call. Genres, authors and series are browse
 * catalogs kept in the database: each browse call first runs ensureBrowseCacheSource, then serves
 * cached rows and launches a background refresh in repositoryScope when they are stale. When the
 * author or series cache is empty, the caller waits under a mutex while every server page is
 * downloaded, cached, and then sorted and sliced locally. The other calls are thin wrappers that
 * turn a non-success HTTP status into an exception through toApiException, inside safeNetworkCall,
 * retryOnFailure, runCatching or BookApi's Result.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.data.remote.dto.BatchBookResponse
import com.draroren.librarian.data.remote.dto.BatchQuery
import com.draroren.librarian.data.remote.dto.BatchRequest
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BookmarkDto
import com.draroren.librarian.data.remote.dto.BookmarksResponse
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
import com.draroren.librarian.data.remote.dto.MarkBookReadRequest
import com.draroren.librarian.data.remote.dto.PaginationDto
import com.draroren.librarian.data.remote.dto.ProgressListResponse
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.data.remote.dto.SyncRequest
import com.draroren.librarian.data.remote.dto.SyncResponse
import com.draroren.librarian.data.remote.dto.TagCountDto
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.data.remote.dto.UpdateBookTagsRequest
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.getOrThrowApiException
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Locale
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every endpoint is built from ApiBaseUrl.get() at call time, so a base URL switch applies to the
 * next request, and the cached browse data is tied to that URL through ensureBrowseCacheSource.
 */
@OptIn
class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
    private val bookApi: BookApi,
    private val deviceIdProvider: DeviceIdProvider,
    private val blockRepository: BlockRepository,
) : BookRepository {
    private companion object {
        /**
         * 180,000 ms, three minutes. It is applied to both the request and socket timeouts of the
         * download manifest call, and only when checksums or chunks are requested. Every other
         * call keeps the client's configured timeouts.
         */
        const val DOWNLOAD_MANIFEST_TIMEOUT_MS = 180_000L

        /**
         * Key under which ensureBrowseCacheSource stores its cache-identity hash in the
         * sync-timestamp table, beside the real sync times kept under "genres", "authors" and
         * "series".
         */
        const val CACHE_TYPE_BROWSE_SOURCE = "browse_source"

        /**
         * Sent as the language query parameter by addDefaultLanguageFilter and also folded into
         * the browse-cache key, so changing it invalidates the cached genres, authors and series
         * on the next browse call.
         */
        const val DEFAULT_LANGUAGE = "English"

        private const val TAG = "BookRepo"
    }

    /**
     * Runs the background refreshes launched by getGenres, getAllAuthors and getAllSeriesSorted.
     * It is not tied to the caller's coroutine, so a refresh keeps running after the caller has
     * returned its cached result. The SupervisorJob keeps one failed child from cancelling the
     * others.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Held only while getAllAuthors fills an empty author cache. The warm-cache path and
     * refreshAuthorsInBackground never take it.
     */
    private val authorsFetchMutex = Mutex()

    /**
     * Plays the same role for the series cache in getAllSeriesSorted: only the cold-cache fetch
     * runs under it, and background refreshes do not take it.
     */
    private val seriesFetchMutex = Mutex()

    /**
     * Part of the browse-cache key. It is written by setBrowseCacheOwner and read on each
     * ensureBrowseCacheSource call.
     */
    private var browseCacheOwnerId: String = ""

    /**
     * Identifies this device to the statistics endpoints. Only getStatisticsOverview and
     * getDailyStats add these two headers.
     */
    private fun HttpRequestBuilder.addDeviceHeaders() {
        header("X-Device-ID", deviceIdProvider.getDeviceId())
        header("X-Device-Name", deviceIdProvider.getDeviceName())
    }

    /**
     * Adds language=English. The books, genres, authors and series listings use it, while the
     * by-id lookups, favourites, progress, bookmark and statistics calls do not.
     */
    private fun HttpRequestBuilder.addDefaultLanguageFilter() {
        parameter("language", DEFAULT_LANGUAGE)
    }

    // Clears the browse caches whenever the API source, language or cache owner changes.
    private suspend fun ensureBrowseCacheSource() {
        // The key is the Int hashCode of the base URL, the language, the fixed "v3" marker and the
        // owner id, widened to Long. For example, after setBrowseCacheOwner receives a new user id
        // the joined string changes, so the stored hash normally no longer matches and the three
        // caches are wiped.
        val current = (ApiBaseUrl.get() + "|" + DEFAULT_LANGUAGE + "|v3|" + browseCacheOwnerId).hashCode().toLong()
        // The sync-timestamp slot doubles as storage for the hash. It is compared by plain
        // equality, so the caches are left alone only when the stored value matches the freshly
        // computed key.
        val existing = database.getLastSyncTimestamp(CACHE_TYPE_BROWSE_SOURCE)
        if (existing == current) return
        database.clearAuthorCache()
        database.clearSeriesCache()
        database.clearGenreCache()
        // The marker is written only after all three clears succeed. If a clear throws, the old
        // marker stays, and the next browse call attempts the wipe again.
        database.updateLastSyncTimestamp(CACHE_TYPE_BROWSE_SOURCE, current)
    }

    /**
     * Only records the id. Nothing is cleared here: the wipe happens on the next getGenres,
     * getAllAuthors or getAllSeriesSorted call, when ensureBrowseCacheSource sees the new key.
     */
    override suspend fun setBrowseCacheOwner(userId: String) {
        browseCacheOwnerId = userId
    }

    override suspend fun getRecentBooks(
        page: Int,
        perPage: Int,
    ): BooksResponse {
        // Newest-first listing (sort=created_at, order=desc), with enhanced=true as in every book
        // listing here. The page and per_page values are passed through unchanged.
        val result =
            safeNetworkCall("Fetch Recent Books") {
                val response =
                    httpClient.get("${ApiBaseUrl.get()}/books") {
                        addDefaultLanguageFilter()
                        parameter("sort", "created_at")
                        parameter("order", "desc")
                        parameter("enhanced", true)
                        parameter("page", page)
                        parameter("per_page", perPage)
                    }
                if (response.status.isSuccess()) {
                    response.body<BooksResponse>()
                } else {
                    Napier.e("Fetch recent books failed: ${response.status.value}", tag = "BookRepo")
                    // toApiException turns the failed response into an exception inside
                    // safeNetworkCall. safeNetworkCall reports it as an error result, and
                    // getOrThrowApiException below rethrows it to the caller.
                    throw response.toApiException()
                }
            }

        // Blocked books are removed only from a successful response. The block list is read once
        // per call, so a block added later affects only later calls.
        return result.getOrThrowApiException().filterBlocked()
    }

    override suspend fun getBooksByGenre(
        genreId: Int,
        page: Int,
        perPage: Int
    ): BooksResponse {
        // Unlike getRecentBooks, no sort or order parameter is sent. Only genre_id, paging and
        // enhanced are added to the language filter.
        val result = safeNetworkCall("Fetch Books by Genre") {
            val response: HttpResponse = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("genre_id", genreId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
            }
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<BooksResponse>()
        }
        return result.getOrThrowApiException().filterBlocked()
    }

    /**
     * Optional sort and order are sent only when non-null. Each tag spec becomes its own repeated
     * tags[] query parameter, so two specs produce two tags[] entries and an empty list adds none.
     * The chain runs safeNetworkCall, then getOrThrowApiException, then filterBlocked.
     */
    override suspend fun getBooksByAuthor(
        authorId: Int,
        page: Int,
        perPage: Int,
        sort: String?,
        order: String?,
        tagSpecs: List<String>,
    ): BooksResponse = safeNetworkCall("Fetch Books by Author") {
        val response = httpClient.get("${ApiBaseUrl.get()}/books") {
            addDefaultLanguageFilter()
            parameter("author_id", authorId)
            parameter("enhanced", true)
            parameter("page", page)
            parameter("per_page", perPage)
            if (sort != null) parameter("sort", sort)
            if (order != null) parameter("order", order)
            tagSpecs.forEach { parameter("tags[]", it) }
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<BooksResponse>()
    }.getOrThrowApiException().filterBlocked()

    override suspend fun getBooksByAuthorAndGenre(
        authorId: Int,
        genreId: Int,
        page: Int,
        perPage: Int,
        tagSpecs: List<String>
    ): BooksResponse {
        // Narrows the listing by both author_id and genre_id. It takes no sort or order, and tag
        // specs repeat tags[] as in getBooksByAuthor.
        val response = safeNetworkCall(operationName = "Fetch Books by Author and Genre") {
            val httpResponse = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("author_id", authorId)
                parameter("genre_id", genreId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            if (!httpResponse.status.isSuccess()) {
                throw httpResponse.toApiException()
            }
            httpResponse.body<BooksResponse>()
        }.getOrThrowApiException()
        
        return response.filterBlocked()
    }

    override suspend fun getBooksBySeries(
        seriesId: Int,
        page: Int,
        perPage: Int,
        sort: String?,
        order: String?,
    ): BooksResponse {
        // Uses retryOnFailure instead of safeNetworkCall, so there is no NetworkResult to unwrap.
        // The block returns the parsed page, or throws toApiException on a non-success status.
        val response: BooksResponse = retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("series_id", seriesId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
                sort?.let { parameter("sort", it) }
                order?.let { parameter("order", it) }
            }

            if (!response.status.isSuccess()) {
                Napier.e("Fetch books by series failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }

            response.body<BooksResponse>()
        }
        return response.filterBlocked()
    }

    // ── Books ──────────────────────────────────────────────────────────────

    override suspend fun searchBooks(request: SearchRequest): BooksResponse {
        // The query, sort field, order and paging all come from the SearchRequest and are sent
        // unchanged. The language filter and enhanced flag are added as in the other listings.
        val response = retryOnFailure {
            httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("search", request.query)
                parameter("sort", request.sortBy)
                parameter("order", request.sortOrder)
                parameter("enhanced", true)
                parameter("page", request.page)
                parameter("per_page", request.perPage)
            }.let { resp ->
                if (!resp.status.isSuccess()) {
                    Napier.e("Search books failed: ${resp.status.value}", tag = TAG)
                    throw resp.toApiException()
                }
                resp.body<BooksResponse>()
            }
        }
        return response.filterBlocked()
    }

    override suspend fun getGenres(): List<GenreDto> {
        // Runs before the cache read, so a changed base URL or owner wipes stale genres before
        // they could be served.
        ensureBrowseCacheSource()

        // Serve cached genres right away; refresh them in the background when stale
        val cached = database.getCachedGenres()
        if (cached.isNotEmpty()) {
            if (database.isCacheStale("genres")) {
                // Nothing waits on this launch. The refreshed list reaches only later getGenres
                // calls, and refreshGenresInBackground swallows its failures.
                repositoryScope.launch { refreshGenresInBackground() }
            }
            return cached
        }

        // With an empty cache, the caller waits for the network fetch, which also fills the cache.
        return fetchAndCacheGenres()
    }

    override suspend fun getAutocompleteAuthors(query: String): List<AuthorDto> =
        emptyList()

    override suspend fun getAutocompleteSeries(query: String): List<SeriesDto> =
        emptyList()

    /**
     * Genres come from one unpaged request. On success the cache is replaced. On failure the
     * method falls back to whatever is cached and throws only when the cache is empty too.
     */
    private suspend fun fetchAndCacheGenres(): List<GenreDto> {
        val result = safeNetworkCall("Fetch Genres") {
            val response: HttpResponse = httpClient.get("${ApiBaseUrl.get()}/genres") {
                addDefaultLanguageFilter()
            }

            if (!response.status.isSuccess()) {
                Napier.e(
                    message = "Genres request failed: ${response.status.value} ${response.status.description}",
                    tag = "BookRepo"
                )
                throw response.toApiException()
            }

            // On a decode failure the body is read as text for the log, capped at 200 characters.
            // The original exception is then rethrown so that safeNetworkCall still reports an
            // error.
            try {
                response.body<List<GenreDto>>()
            } catch (e: Exception) {
                // If even the text cannot be read, a placeholder is logged so the parse error
                // itself is not hidden.
                val responseText = try { response.bodyAsText() } catch (_: Exception) { "<unable to read>" }
                Napier.e(
                    message = "Failed to parse genres response. Content-Type: ${response.contentType()}, Body: ${responseText.take(200)}",
                    throwable = e,
                    tag = "BookRepo"
                )
                throw e
            }
        }

        return when (result) {
            is NetworkResult.Success -> {
                // Clear, then insert, so genres the server no longer lists disappear from the
                // cache instead of lingering.
                database.clearGenreCache()
                database.cacheGenres(result.data)
                val syncTimestamp = kotlin.time.Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toEpochMilliseconds()
                // Records the sync time under "genres", the same key that getGenres passes to
                // isCacheStale.
                database.updateLastSyncTimestamp("genres", syncTimestamp)
                result.data
            }
            is NetworkResult.Error -> {
                Napier.e(message = result.logMessage, tag = "BookRepo")
                // The cache is re-read here. When this runs as a background refresh the cache was
                // non-empty, so a failed refresh keeps the old list and returns it instead of
                // throwing.
                val cachedGenres = database.getCachedGenres()
                if (cachedGenres.isNotEmpty()) {
                    cachedGenres
                } else {
                    throw result.exception
                }
            }
        }
    }

    /**
     * Refreshes the genre cache from the network.
     * Failures are logged and not rethrown.
     */
    private suspend fun refreshGenresInBackground() {
        try {
            Napier.d(message = "Background refresh: genres", tag = "BookRepo")
            // fetchAndCacheGenres throws only when its fetch fails and the cache is empty at that
            // moment, or when a database call fails. The catch keeps either case out of
            // repositoryScope.
            fetchAndCacheGenres()
        } catch (e: Exception) {
            Napier.w(
                message = "Background refresh failed for genres: ${e.message}",
                tag = "BookRepo"
            )
        }
    }

    // ── Authors ───────────────────────────────────────────────────────────────

    override suspend fun getAllAuthors(page: Int, perPage: Int, sort: String, search: String?): AuthorsResponse {
        // Must run before the cache read below, because it may empty the author cache and send
        // this call down the cold path.
        ensureBrowseCacheSource()
        // Search and non-name sort: bypass cache entirely — hit server directly.
        if (search != null || (sort != "name_asc" && sort != "name_desc")) {
            // Any non-null search, even an empty string, takes this path. So does every sort other
            // than name_asc and name_desc: for example, sort=book_count_desc is answered by the
            // server page rather than by the cache.
            return fetchAuthorsFromNetwork(page, perPage, sort, search)
        }
        val cached = database.getCachedAuthors()
        if (cached.isEmpty()) {
            // Serialize cold-cache fetches so concurrent callers don't all hit the network.
            return authorsFetchMutex.withLock {
                // Re-check under the lock: another coroutine may have filled the cache while we waited.
                val cachedByOtherCaller = database.getCachedAuthors()
                if (cachedByOtherCaller.isNotEmpty()) {
                    // Serve from local cache — no network call needed.
                    paginateAndSortAuthors(cachedByOtherCaller, page, perPage, sort)
                } else {
                    // True cold cache: fetch and cache all authors, returning the requested page.
                    fetchAndCacheAllAuthors(page = page, perPage = perPage, sort = sort)
                }
            }
        }
        // Serve from cache; refresh in background if stale
        if (database.isCacheStale("authors")) {
            // A stale but non-empty cache still serves this call. The refresh runs without
            // authorsFetchMutex and replaces the cache when it finishes.
            repositoryScope.launch { refreshAuthorsInBackground() }
        }
        // Pages locally over the whole cached list, so the pagination block is computed here
        // rather than taken from the server.
        return paginateAndSortAuthors(cached, page, perPage, sort)
    }

    // Fetches one page of authors; failed attempts are retried by retryOnFailure.
    private suspend fun fetchAuthorsFromNetwork(
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): AuthorsResponse = retryOnFailure {
        // The server sorts, filters and pages this result itself, and nothing here is written to
        // the cache.
        val response = httpClient.get(ApiBaseUrl.get() + "/authors") {
            addDefaultLanguageFilter()
            parameter("page", page)
            parameter("per_page", perPage)
            parameter("sort", sort)
            if (search != null) parameter("search", search)
        }
        if (!response.status.isSuccess()) {
            Napier.e("Fetch authors failed: ${response.status.value} ${response.status.description}", tag = "BookRepo")
            throw response.toApiException()
        }
        response.body<AuthorsResponse>()
    }

    // Downloads every author page, refreshes the local cache, then pages and sorts locally.
    private suspend fun fetchAndCacheAllAuthors(
        page: Int,
        perPage: Int,
        sort: String,
    ): AuthorsResponse {
        val allAuthors = mutableListOf<AuthorDto>()
        var currentPage = 1
        var hasMore = true

        // Walks pages 1, 2, 3 and so on, 100 authors each and always name_asc, until
        // pagination.hasNext is false. For example, 250 authors take three requests returning 100,
        // 100 and 50. An exception out of retryOnFailure ends the walk before any cache write, so
        // the cache stays as it was.
        while (hasMore) {
            val response =
                retryOnFailure {
                    val res =
                        httpClient.get("${ApiBaseUrl.get()}/authors") {
                            addDefaultLanguageFilter()
                            parameter("page", currentPage)
                            parameter("per_page", 100)
                            parameter("sort", "name_asc")
                        }
                    if (!res.status.isSuccess()) {
                        Napier.e(
                            "Fetch authors page $currentPage failed: ${res.status.value}",
                            tag = "BookRepo",
                        )
                        throw res.toApiException()
                    }
                    res.body<AuthorsResponse>()
                }

            allAuthors.addAll(response.authors)
            hasMore = response.pagination.hasNext
            currentPage++
        }

        // An empty result writes nothing, not even the sync timestamp. The next call therefore
        // finds the cache still empty and fetches again.
        if (allAuthors.isNotEmpty()) {
            database.clearAuthorCache()
            database.cacheAuthors(allAuthors)
            val currentTimestamp =
                Instant
                    .fromEpochMilliseconds(PlatformTime.currentTimeMillis())
                    .toEpochMilliseconds()
            database.updateLastSyncTimestamp("authors", currentTimestamp)
            Napier.i("Cached ${allAuthors.size} authors", tag = "BookRepo")
        }

        // The requested sort and page are applied locally to the full list, the same way a cached
        // hit is served.
        return paginateAndSortAuthors(allAuthors, page, perPage, sort)
    }

    /**
     * Sorts first, then slices out one page. Name sorts compare lowercased names, and book-count
     * sorts are stable, so ties keep their input order. Example: 250 authors, perPage 20, page 3
     * gives startIndex 40 and endIndex 60. totalPages is (250+19)/20 = 13, so page 13 holds items
     * 240 to 249 with hasNext false. Page 14 would start at 260 and returns an empty list.
     */
    private fun paginateAndSortAuthors(
        authors: List<AuthorDto>,
        page: Int,
        perPage: Int,
        sort: String,
    ): AuthorsResponse {
        // Any sort value not matched here, including name_asc, falls through to ascending name
        // order.
        val sortedAuthors =
            when (sort) {
                "book_count_desc" -> authors.sortedByDescending { it.bookCount }
                "name_desc" -> withNormalizedAuthorNames(authors).sortedByDescending { it.normalizedName }.map { it.author }
                "book_count_asc" -> authors.sortedBy { it.bookCount }
                else -> withNormalizedAuthorNames(authors).sortedBy { it.normalizedName }.map { it.author }
            }
        val startIndex = (page - 1) * perPage
        val endIndex = minOf(startIndex + perPage, sortedAuthors.size)

        val pageData =
            if (startIndex < sortedAuthors.size) {
                sortedAuthors.subList(startIndex, endIndex)
            } else {
                emptyList()
            }

        // Ceiling division. An empty list gives 0 pages, so hasNext is false and page 1 comes back
        // empty.
        val totalPages = (sortedAuthors.size + perPage - 1) / perPage

        return AuthorsResponse(
            authors = pageData,
            pagination =
                PaginationDto(
                    page = page,
                    perPage = perPage,
                    totalItems = sortedAuthors.size,
                    totalPages = totalPages,
                    hasNext = page < totalPages,
                    hasPrev = page > 1,
                ),
        )
    }

    // Fetches every page of authors, then replaces the cached author list with the result.
    private suspend fun refreshAuthorsInBackground() {
        // Repeats the page walk of fetchAndCacheAllAuthors but catches every Exception. A failed
        // page therefore leaves the existing cache and its timestamp exactly as they were.
        try {
            Napier.d("Background refresh: authors", tag = "BookRepo")
            val allAuthors = mutableListOf<com.draroren.librarian.data.remote.dto.AuthorDto>()
            var page = 1
            var hasNext = true

            while (hasNext) {
                val response = retryOnFailure {
                    val httpResponse = httpClient.get("${ApiBaseUrl.get()}/authors") {
                        addDefaultLanguageFilter()
                        parameter("page", page)
                        parameter("per_page", 100)
                        parameter("sort", "name_asc")
                    }
                    if (!httpResponse.status.isSuccess()) {
                        Napier.e("Background refresh authors page $page failed: ${httpResponse.status.value}", tag = "BookRepo")
                        throw httpResponse.toApiException()
                    }
                    httpResponse.body<AuthorsResponse>()
                }
                allAuthors.addAll(response.authors)
                hasNext = response.pagination.hasNext
                page++
            }

            // An empty server answer is not stored. The previously cached authors are kept rather
            // than cleared.
            if (allAuthors.isNotEmpty()) {
                database.clearAuthorCache()
                database.cacheAuthors(allAuthors)
                database.updateLastSyncTimestamp(
                    "authors",
                    Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toEpochMilliseconds()
                )
                Napier.i("Background refresh: cached ${allAuthors.size} authors", tag = "BookRepo")
            }
        } catch (e: Exception) {
            Napier.w("Background refresh failed for authors: ${e.message}", tag = "BookRepo")
        }
    }

    override suspend fun getAuthorsByGenre(
        genreId: Int?,
        genreName: String?,
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): AuthorsResponse {
        // Never cached. Paging and sorting happen on the server. genre_id, genre_name and search
        // are each sent only when non-null, so both genre keys can go out together.
        return retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/authors") {
                addDefaultLanguageFilter()
                parameter("page", page)
                parameter("per_page", perPage)
                parameter("sort", sort)
                if (genreId != null) parameter("genre_id", genreId)
                if (genreName != null) parameter("genre_name", genreName)
                if (search != null) parameter("search", search)
            }

            if (!response.status.isSuccess()) {
                Napier.e("Fetch authors by genre failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }

            response.body<AuthorsResponse>()
        }
    }

    override suspend fun getAllSeries(page: Int, perPage: Int): SeriesResponse {
        // Shortcut that fixes name_asc order and no search. It goes through the same cache as any
        // getAllSeriesSorted call.
        return getAllSeriesSorted(page, perPage, sort = "name_asc", search = null)
    }

    override suspend fun getAllSeriesSorted(
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): SeriesResponse {
        // Unlike getAllAuthors, every sort and search value is served from the cache.
        // paginateSeries applies them locally.
        ensureBrowseCacheSource()
        // Fast path: if cache already has data, respond immediately
        val cached = database.getCachedSeries()
        if (cached.isNotEmpty()) {
            // Refresh in background if cache is stale
            if (database.isCacheStale("series")) {
                // The current call pages the cached list immediately. The refresh runs outside
                // seriesFetchMutex.
                repositoryScope.launch { refreshSeriesInBackground() }
            }
            return paginateSeries(cached, page, perPage, sort, search)
        }

        // First-time fetch: mutex prevents concurrent API calls from parallel coroutines
        return seriesFetchMutex.withLock {
            // Double-check: another caller may have populated the cache while we waited
            val cachedAfterLock = database.getCachedSeries()
            if (cachedAfterLock.isNotEmpty()) {
                // return@withLock leaves only the lambda, handing this page back as the value of
                // withLock.
                return@withLock paginateSeries(cachedAfterLock, page, perPage, sort, search)
            }
            fetchAndCacheAllSeries(page, perPage, sort, search)
        }
    }

    override suspend fun getSeriesWithTags(
        page: Int,
        perPage: Int,
        favorites: Boolean,
        tagSpecs: List<String>
    ): SeriesResponse {
        // Delegates to BookApi and bypasses the series cache. getOrThrow rethrows the exception
        // held by a failed Result.
        return bookApi.getSeries(
            page,
            perPage,
            favorites,
            tagSpecs
        ).getOrThrow()
    }

    /**
     * Called only under seriesFetchMutex, from the cold path of getAllSeriesSorted. It walks
     * /series pages of 100 to the end, replaces the cache and its timestamp, and then serves the
     * requested page through paginateSeries. No sort is requested from the server, because sorting
     * happens locally.
     */
    private suspend fun fetchAndCacheAllSeries(
        requestedPage: Int,
        requestedPageSize: Int,
        sortField: String,
        searchQuery: String?
    ): SeriesResponse {
        val allSeries = mutableListOf<SeriesDto>()
        var currentPage = 1
        var hasNext = true

        // Walk every remote page (100 per request) before caching
        while (hasNext) {
            val response = retryOnFailure {
                val resp = httpClient.get("${ApiBaseUrl.get()}/series") {
                    addDefaultLanguageFilter()
                    parameter("page", currentPage)
                    parameter("per_page", 100)
                }
                if (resp.status.isSuccess()) {
                    resp.body<SeriesResponse>()
                } else {
                    Napier.e(tag = "BookRepo", message = "Fetch series page $currentPage failed: ${resp.status.value}")
                    throw resp.toApiException()
                }
            }
            allSeries.addAll(response.series)
            hasNext = response.pagination.hasNext
            currentPage++
        }

        // For an empty list, nothing is cached and no timestamp is written, so the next call
        // fetches again. paginateSeries then returns an empty page with 0 total pages.
        if (allSeries.isEmpty()) {
            return paginateSeries(allSeries, requestedPage, requestedPageSize, sortField, searchQuery)
        }

        database.clearSeriesCache()
        database.cacheSeries(allSeries)
        database.updateLastSyncTimestamp("series", Instant.fromEpochMilliseconds(
            PlatformTime.currentTimeMillis()).toEpochMilliseconds())

        Napier.i(tag = "BookRepo", message = "Cached ${allSeries.size} series")
        return paginateSeries(allSeries, requestedPage, requestedPageSize, sortField, searchQuery)
    }

    /**
     * Filters, then sorts, then slices, so totalItems and totalPages count only the matching
     * series. Example: 7 of 120 cached series match the search and perPage is 5. Page 1 returns 5
     * series and page 2 returns 2, totalPages is (7+4)/5 = 2, and hasNext is false on page 2.
     */
    private fun paginateSeries(
        series: List<SeriesDto>,
        page: Int,
        perPage: Int,
        sort: String,
        search: String?
    ): SeriesResponse {
        // Apply search filter first
        val filteredSeries = search?.takeIf { it.isNotBlank() }?.let { query ->
            series.filter { series ->
                series.name.contains(query, ignoreCase = true) ||
                    series.authors.any { it.contains(query, ignoreCase = true) }
            }
        } ?: series

        // Apply sorting
        val sortedSeries = when (sort) {
            "name_desc" -> {
                // name_desc and the default branch sort on lowercased names, and the book-count
                // sorts are stable. author_name keys on the first listed author, lowercased, so
                // series with no authors sort before all others.
                val normalizedSeries = withNormalizedSeriesNames(filteredSeries)
                normalizedSeries.sortedByDescending { it.normalizedName }.map { it.series }
            }
            "book_count_asc" -> filteredSeries.sortedBy { it.bookCount }
            "book_count_desc" -> filteredSeries.sortedByDescending { it.bookCount }
            "author_name" -> filteredSeries.sortedBy { it.authors.firstOrNull()?.lowercase() ?: "" }
            else -> {
                // This branch covers name_asc and any unrecognised sort value.
                val normalizedSeries = withNormalizedSeriesNames(filteredSeries)
                normalizedSeries.sortedBy { it.normalizedName }.map { it.series }
            }
        }

        // Apply pagination
        val startIndex = (page - 1) * perPage
        val endIndex = minOf(startIndex + perPage, sortedSeries.size)
        
        // A page past the end returns an empty list rather than letting subList throw.
        val paginatedData = if (startIndex < sortedSeries.size) {
            sortedSeries.subList(startIndex, endIndex)
        } else {
            emptyList<SeriesDto>()
        }

        val totalPages = (sortedSeries.size + perPage - 1) / perPage

        return SeriesResponse(
            series = paginatedData,
            pagination = PaginationDto(
                page = page,
                perPage = perPage,
                totalItems = sortedSeries.size,
                totalPages = totalPages,
                hasNext = page < totalPages,
                hasPrev = page > 1
            )
        )
    }

    /**
     * Takes a single snapshot of the block list from the observeBlocked flow with first(). The
     * removal itself happens in withBlockedRemoved.
     */
    private suspend fun BooksResponse.filterBlocked(): BooksResponse =
        withBlockedRemoved(blockRepository.observeBlocked().first())

    /**
     * Pairs each author with its lowercased name, so the sort key is computed once per element.
     * Kotlin's lowercase() uses the root locale, so the result does not depend on the device
     * language.
     */
    private fun withNormalizedAuthorNames(authors: List<AuthorDto>): List<NormalizedAuthor> {
        return authors.map { NormalizedAuthor(it, it.name.lowercase()) }
    }

    /**
     * Same pairing for series, used by both name sorts in paginateSeries.
     */
    private fun withNormalizedSeriesNames(series: List<SeriesDto>): List<NormalizedSeries> {
        return series.map { NormalizedSeries(it, it.name.lowercase()) }
    }

    /**
     * Refresh series list in background and update cache.
     */
    private suspend fun refreshSeriesInBackground() {
        // Same walk as fetchAndCacheAllSeries but without the mutex. Any exception, from the
        // network or from the database, is caught below so it never escapes into repositoryScope.
        try {
            Napier.d("Background refresh: series", tag = "BookRepo")

            val allSeries = mutableListOf<SeriesDto>()
            var page = 1
            var hasNext = true

            // Fetch all pages
            while (hasNext) {
                val response = retryOnFailure {
                    val httpResponse = httpClient.get("${ApiBaseUrl.get()}/series") {
                        addDefaultLanguageFilter()
                        parameter("page", page)
                        parameter("per_page", 100)
                    }

                    if (!httpResponse.status.isSuccess()) {
                        Napier.e("Background refresh series page $page failed: ${httpResponse.status.value}", tag = "BookRepo")
                        throw httpResponse.toApiException()
                    }

                    httpResponse.body<SeriesResponse>()
                }

                allSeries.addAll(response.series)
                hasNext = response.pagination.hasNext
                page++
            }

            // Only update cache if we got any data
            if (allSeries.isNotEmpty()) {
                database.clearSeriesCache()
                database.cacheSeries(allSeries)
                database.updateLastSyncTimestamp(
                    "series",
                    Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toEpochMilliseconds()
                )
                Napier.i("Background refresh: cached ${allSeries.size} series", tag = "BookRepo")
            }
        } catch (e: Exception) {
            // Failures are only logged
            Napier.w("Background refresh failed for series: ${e.message}", tag = "BookRepo")
        }
    }

    /**
     * A plain by-id lookup with no cache, no language filter and no block filtering. A non-success
     * status throws from inside retryOnFailure.
     */
    override suspend fun getSeriesById(id: Int): SeriesDto = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/series/$id")
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<SeriesDto>()
    }

    /**
     * Same pattern as getSeriesById, for a single author.
     */
    override suspend fun getAuthorById(id: Int): AuthorDto = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/authors/$id")
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<AuthorDto>()
    }

    // Sends the favourite flag of an author to the server with retry, then updates
    // the cached author record.
    override suspend fun toggleAuthorFavorite(id: Int, isFavorite: Boolean) {
        retryOnFailure {
            val response = httpClient.post("${ApiBaseUrl.get()}/authors/$id/favorite") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("is_favorite" to isFavorite))
            }
            // A refused change (404, 401, ...) throws, so the caller reverts its star.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
        // Runs only after the server accepted the change. An author missing from the cache is
        // skipped, and a later full refresh rewrites the cache with server data anyway.
        val dto = database.getCachedAuthors().firstOrNull { it.id == id }
        // Writes back only the single copied record through cacheAuthors. The rest of the cached
        // list is not re-sent.
        if (dto != null) database.cacheAuthors(listOf(dto.copy(isFavorite = isFavorite)))
    }

    override suspend fun toggleSeriesFavorite(id: Int, isFavorite: Boolean) {
        // Mirrors toggleAuthorFavorite for series. A non-success status throws before the cache is
        // touched, so the cache never shows a change the server refused.
        retryOnFailure {
            val response = httpClient.post(ApiBaseUrl.get() + "/series/$id/favorite") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("is_favorite" to isFavorite))
            }
            if (!response.status.isSuccess()) throw response.toApiException()
        }
        // Atualiza cache para que a próxima leitura reflita o toggle
        database.getCachedSeries()
            .firstOrNull { it.id == id }
            ?.let { series ->
                database.cacheSeries(listOf(series.copy(isFavorite = isFavorite)))
            }
    }

    /**
     * Makes a single request with favorites=true and per_page 100, so only the first page of
     * favourites is returned. The language filter used by the browse listings is not applied.
     */
    override suspend fun getFavoriteAuthors(): List<AuthorDto> = retryOnFailure {
        val response = httpClient.get(ApiBaseUrl.get() + "/authors") {
            parameter("favorites", true)
            parameter("per_page", 100)
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        val body: AuthorsResponse = response.body()
        body.authors
    }

    /**
     * Same single-page pattern as getFavoriteAuthors. It returns only the series list and drops
     * the pagination block.
     */
    override suspend fun getFavoriteSeries(): List<SeriesDto> = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/series") {
            parameter("favorites", true)
            parameter("per_page", 100)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiException()
        }
        response.body<SeriesResponse>().series
    }

    /**
     * Sends enhanced=true as in the book listings. pullBookFromServer uses this method, and its
     * result is not filtered against the block list.
     */
    override suspend fun getBookById(bookId: Int): BookDto = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/books/$bookId") {
            parameter("enhanced", true)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiException()
        }
        response.body<BookDto>()
    }



/**
 * Any failure, whether the network fetch or a book missing from the local database, becomes
 * Result.failure through runCatching. On success the local row is overwritten with the merged
 * copy.
 */
override suspend fun pullBookFromServer(bookId: Int): Result<Book> =
    runCatching {
        val serverBook = getBookById(bookId).toDomainModel()
        // error() throws IllegalStateException, so a book that was never stored locally is
        // reported as a failure and nothing is written.
        val existing = database.getBookById(bookId)
            ?: error("Book $bookId not found in local database")
        // Server metadata wins; local playback, download and library state is kept.
        val merged = serverBook.copy(
            contentPath            = existing.contentPath,
            localCoverPath         = existing.localCoverPath,
            isDownloaded           = existing.isDownloaded,
            positionMs             = existing.positionMs,
            durationMs             = existing.durationMs,
            isFinished             = existing.isFinished,
            playbackSpeed          = existing.playbackSpeed,
            currentChapterIndex    = existing.currentChapterIndex,
            equalizerSettings      = existing.equalizerSettings,
            voiceBoost             = existing.voiceBoost,
            pitchSemitones         = existing.pitchSemitones,
            chapters               = existing.chapters,
            chaptersExtractedAt    = existing.chaptersExtractedAt,
            bookmarks              = existing.bookmarks,
            notes                  = existing.notes,
            characters             = existing.characters,
            listeningHistory       = existing.listeningHistory,
            lastPlayedAt           = existing.lastPlayedAt,
            audioFiles             = existing.audioFiles,
            status                 = existing.status,
            createdAt              = existing.createdAt,
            lastScannedAt          = existing.lastScannedAt,
            downloadedAt           = existing.downloadedAt,
            lastIntegrityCheckAt   = existing.lastIntegrityCheckAt,
            isQueued               = existing.isQueued,
            isWishlisted           = existing.isWishlisted,
            queuePosition          = existing.queuePosition,
            isRead                 = existing.isRead,
            combinedFromDirs       = existing.combinedFromDirs,
            splitFromDir           = existing.splitFromDir,
        )
        // Reached only when both the fetch and the local lookup succeeded. The merged book is
        // stored and also returned as the success value.
        database.upsert(merged)
        merged
    }

/**
 * Targets /books/{id}/tags when bookId is given, otherwise /books/tags. The body carries scope,
 * groupId, title, author and the normalised tags in either case. Any HTTP or network error becomes
 * Result.failure.
 */
override suspend fun updateBookTags(
    bookId: Int?,
    title: String,
    author: String?,
    scope: String,
    groupId: Int?,
    tags: List<String>,
): Result<Unit> = runCatching {
    val url = if (bookId != null) "${ApiBaseUrl.get()}/books/$bookId/tags"
              else               "${ApiBaseUrl.get()}/books/tags"
    val response = httpClient.put(url) {
        contentType(ContentType.Application.Json)
        // The arguments are positional, so this order has to follow the parameter order of
        // UpdateBookTagsRequest.
        setBody(UpdateBookTagsRequest(
            scope,
            groupId,
            title,
            author,
            normalizedTags(tags),
        ))
    }
    if (!response.status.isSuccess()) throw response.toApiException()
}

    /**
     * Posts the flag to /status/{bookId}/read. A refused change or a network error comes back as
     * Result.failure rather than an exception, and the local database is not updated here.
     */
    override suspend fun markBookRead(bookId: Int, isRead: Boolean): Result<Unit> = runCatching {
        val response = httpClient.post(ApiBaseUrl.get() + "/status/$bookId/read") {
            contentType(ContentType.Application.Json)
            setBody(MarkBookReadRequest(isRead = isRead))
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        Unit
    }

    override suspend fun getBookDownloadManifest(
        bookId: Int,
        includeChunks: Boolean,
        includeChecksums: Boolean
    ): DownloadManifestResponse {
        return safeNetworkCall("Get Book Download Manifest", true) {
            // prepareGet builds an HttpStatement, and execute() runs it to give the response
            // handled below.
            val response = httpClient.prepareGet {
                url("${ApiBaseUrl.get()}/books/${bookId}/download")
                // Longer timeout when checksums or chunks are requested
                if (includeChecksums || includeChunks) {
                    timeout {
                        requestTimeoutMillis = DOWNLOAD_MANIFEST_TIMEOUT_MS
                        socketTimeoutMillis = DOWNLOAD_MANIFEST_TIMEOUT_MS
                    }
                }
                // Explicit Accept header
                header(HttpHeaders.Accept, "application/json")
                // Request all content types and query flags
                parameter("include", "audio,cover,metadata,chapters")
                // Both include and types list the same four kinds, and all=true is added. The
                // checksum and chunk flags are sent only when requested.
                parameter("types", "audio,cover,metadata,chapters")
                parameter("all", true)
                if (includeChecksums) parameter("include_checksums", true)
                if (includeChunks) parameter("include_chunks", true)
            }.execute()
            
            if (response.status.isSuccess()) {
                try {
                    val manifest: DownloadManifestResponse = response.body()
                    // Counts files per type for the summary line; for example, a manifest with
                    // twelve audio files and one cover logs a map of those two counts.
                    val typeCounts = manifest.files.groupingBy { it.type }.eachCount()
                    Napier.i("Download manifest $bookId received: ${manifest.files.size} files, types=${typeCounts}", tag = "BookRepo")
                    // Detailed dump of the manifest
                    val buildDump = buildString {
                        append("Manifest $bookId dump:\n")
                        append("bookId=${manifest.bookId}, title='${manifest.title}', totalFiles=${manifest.totalFiles}, totalSize=${manifest.totalSize}, generatedAt=${manifest.generatedAt}\n")
                        // Logs one line per file, numbered from 1, with its download URL and
                        // checksum, so the dump grows with the number of files in the manifest.
                        manifest.files.forEachIndexed { idx, f ->
                            append("#${idx+1}: type=${f.type}, filename='${f.filename}', size=${f.size}, url='${f.downloadUrl}', checksum=${f.checksum}, chapter=${f.chapterNumber}, durationMs=${f.durationMs}\n")
                        }
                    }
                    Napier.i(buildDump, tag = "BookRepo")
                    manifest
                } catch (e: Exception) {
                    // Log body preview on parse failure
                    val bodyText = try { response.bodyAsText() } catch (_: Exception) { "<unreadable>" }
                    // Only the first 300 characters of the body are logged before the parse
                    // exception is rethrown to safeNetworkCall.
                    Napier.e("Failed to parse download manifest for book $bookId. Body: ${bodyText.take(300)}", e, tag = "BookRepo")
                    throw e
                }
            } else {
                throw response.toApiException()
            }
        }.getOrThrowApiException()
    }

    override suspend fun getFileChunks(
        bookId: Int,
        filename: String
    ): FileChunksResponse = bookApi.getFileChunks(bookId, filename).getOrThrow()

    // Discovery shelf listing with blocked books removed from every shelf.
    // `perPage` is passed through to the backend.
    override suspend fun getDiscoveryShelves(perPage: Int): List<DiscoveryShelfDto> {
        // The block list is read before the request, so a single snapshot is applied to every
        // shelf in the response.
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getDiscoveryShelves(perPage).getOrThrow().map { it.withBlockedRemoved(blocked) }
    }

    // Asks the server to regenerate discovery shelves.
    override suspend fun refreshDiscoveryShelves() = bookApi.refreshDiscoveryShelves()

    // Asks the server to stop showing the given shelf.
    override suspend fun dismissDiscoveryShelf(shelfKey: String) =
        bookApi.dismissDiscoveryShelf(shelfKey)

    override suspend fun getShelfBooks(
        shelfKey: String,
        page: Int,
        perPage: Int,
    ): ShelfBooksResponse {
        // Blocked books are removed from the single page returned, using one snapshot of the block
        // list per call.
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getShelfBooks(shelfKey, page, perPage).getOrThrow().withBlockedRemoved(blocked)
    }

    // Same as getShelfBooks, but restricts the shelf's books to those
    // matching `tagSpecs`.
    override suspend fun getShelfBooksWithTags(
        shelfKey: String,
        page: Int,
        itemsPerPage: Int,
        filters: List<String>,
    ): ShelfBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getShelfBooks(shelfKey, page, itemsPerPage, filters).getOrThrow().withBlockedRemoved(blocked)
    }

    // Returns null when the server has no book or the picked book is blocked.
    override suspend fun getSurpriseBook(): BookDto? {
        val blocked = blockRepository.observeBlocked().first()
        val dto = bookApi.getSurpriseBook().getOrThrow()
        // isBookDtoBlocked checks the single returned book, and no second pick is requested when
        // it is blocked.
        return if (dto != null && !isBookDtoBlocked(dto, blocked)) dto else null
    }

    // Paginated genre listing with blocked books removed.
    override suspend fun getGenreBooks(genre: String, sort: String, page: Int, perPage: Int): GenreBooksResponse {
        // Same snapshot-then-filter pattern as getShelfBooks. sort and paging go to BookApi
        // unchanged.
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getGenreBooks(genre, sort, page, perPage).getOrThrow().withBlockedRemoved(blocked)
    }


    override suspend fun getGenreBooksWithTags(
        genre: String, sort: String,
        page: Int, perPage: Int, tagSpecs: List<String>
    ): GenreBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getGenreBooks(genre, sort, page, perPage, tagSpecs).getOrThrow().withBlockedRemoved(blocked)
    }

    /**
     * Genre series listings are returned as BookApi gives them. Unlike getGenreBooks, no block
     * filtering is applied.
     */
    override suspend fun getGenreSeries(
        genre: String, sort: String,
        page: Int, perPage: Int
    ): GenreSeriesResponse =
        bookApi.getGenreSeries(genre, sort, page, perPage).getOrThrow()

    override suspend fun getGenreSeriesWithTags(
        genre: String, sort: String,
        page: Int, perPage: Int, tagSpecs: List<String>
    ): GenreSeriesResponse =
        bookApi.getGenreSeries(genre, sort, page, perPage, tagSpecs).getOrThrow()

    override suspend fun getSeriesBooks(
        seriesId: Int,
        genreIds: List<Int>,
        page: Int,
        perPage: Int
    ): SeriesBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        // Passes genreIds positionally with named paging arguments. getSeriesBooksWithTags passes
        // tagSpecs by name instead. Both remove blocked books from the page.
        return bookApi.getSeriesBooks(seriesId, genreIds, page = page, perPage = perPage).getOrThrow().withBlockedRemoved(blocked)
    }

    override suspend fun getSeriesBooksWithTags(
        seriesId: Int, tagSpecs: List<String>,
        page: Int, perPage: Int
    ): SeriesBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return bookApi.getSeriesBooks(
                seriesId, tagSpecs = tagSpecs, page = page, perPage = perPage
            ).getOrThrow().withBlockedRemoved(blocked)
    }

    /**
     * The tag filter calls delegate to BookApi. Reads and adds unwrap their Result with
     * getOrThrow, while deleteMyTagFilter hands its Result to the caller unchanged.
     */
    override suspend fun getMyTagFilters(): List<TagFilterDto> =
        bookApi.getMyTagFilters().getOrThrow()

    override suspend fun addMyTagFilter(tag: String, mode: String): TagFilterDto =
        bookApi.addMyTagFilter(tag, mode).getOrThrow()

    override suspend fun deleteMyTagFilter(filterId: Int): Result<Unit> =
        bookApi.deleteMyTagFilter(filterId)


    override suspend fun getAllTags(): List<TagCountDto> =
        bookApi.getAllTags().getOrThrow()

    override suspend fun getPopularTags(limit: Int): List<String> =
        bookApi.getPopularTags(limit).getOrThrow()

    /**
     * Trims each tag, drops blank ones, and collapses duplicates that differ only in case, keeping
     * the first spelling seen. Example: [" Fantasy", "fantasy ", "", "Sci-Fi"] becomes ["Fantasy",
     * "fantasy", "", "Sci-Fi"] after trimming, then ["Fantasy", "Sci-Fi"].
     */
    private fun normalizedTags(tags: List<String>): List<String> {
        return tags
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .toList()
    }

    // === Reading Progress API operations ===

    override suspend fun updateReadingProgress(
        bookId: Int,
        positionMs: Long,
        progress: Int,
        currentChapter: Int?,
        currentChapterName: String?,
        title: String?,
        author: String?,
        apiId: Int?
    ): Result<Unit> = bookApi.updateReadingProgress(
        bookId, positionMs, progress, currentChapter, currentChapterName,
        title, author, apiId
    ).onFailure { e ->
        Napier.e("Failed to update reading progress: ${e.message}", tag = "BookRepo")
    }

    /**
     * Stamps the batch with the current time as the ISO-8601 text that Instant.toString produces.
     * BookApi's Result is returned without unwrapping, so sync failures reach the caller as
     * Result.failure.
     */
    override suspend fun syncReadingProgress(
        requests: List<SyncProgressItem>
    ): Result<SyncResponse> {
        // Wrap the progress items into the envelope expected by the sync endpoint
        val request = SyncRequest(
            Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toString(),
            requests
        )
        return bookApi.syncProgress(request)
    }

    override suspend fun fetchBatchMetadata(
        bookIds: List<Int>,
        queries: List<BatchQuery>
    ): Result<List<BatchBookResponse>> {
        // Wraps the ids and queries into one BatchRequest. BookApi's Result is returned as is.
        val request = BatchRequest(bookIds, queries)
        return bookApi.batchBooks(request)
    }

    // === Dirty Progress Tracking ===

    override suspend fun getDirtyProgressBooks(limit: Int): List<Book> =
        database.getDirtyProgressBooks(limit)

    /**
     * Database-only: it clears the dirty-progress flag of one book and sends no request.
     */
    override suspend fun markProgressClean(bookId: Int) =
        database.markProgressClean(bookId)

    /**
     * Get remote reading progress for a book from the backend.
     *
     * Retries on failure. On final failure returns null rather than crashing.
     */
    override suspend fun getReadingProgress(bookId: Int): ReadingProgressDto? {
        return try {
            // There is no status check, so success depends on the body decoding as
            // ReadingProgressDto. Any exception that leaves retryOnFailure, including a network
            // error, becomes null.
            retryOnFailure { httpClient.get("${ApiBaseUrl.get()}/progress/$bookId").body<ReadingProgressDto>() }
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun reportListeningStatistics(stats: ListeningStatsDto) {
        // The response status is not checked, so only exceptions thrown by the client itself reach
        // retryOnFailure. The same endpoint also receives the payload of reportListeningSession.
        retryOnFailure {
            httpClient.post("${ApiBaseUrl.get()}/statistics/report") {
                contentType(io.ktor.http.ContentType.Application.Json)
                setBody(stats)
            }
        }
    }

    /** Posts the session report; the response status is not checked. */
    override suspend fun reportListeningSession(session: ListeningSessionReport) {
        retryOnFailure {
            httpClient.post("${ApiBaseUrl.get()}/statistics/report") {
                contentType(ContentType.Application.Json)
                setBody(session)
            }
        }
    }

    /** Sends a client analytics event; non-success responses surface as [Result.failure]. */
    override suspend fun sendClientEvent(event: ClientEventDto): Result<ClientEventResponse> =
        runCatching {
            // runCatching sits outside retryOnFailure, so only an exception that leaves
            // retryOnFailure becomes Result.failure.
            retryOnFailure {
                val response = httpClient.post("${ApiBaseUrl.get()}/analytics/event") {
                    contentType(ContentType.Application.Json)
                    setBody(event)
                }
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<ClientEventResponse>()
            }
        }

    override suspend fun getStatisticsOverview(period: String): StatisticsOverviewResponse {
        // Statistics are requested per device: addDeviceHeaders attaches X-Device-ID and
        // X-Device-Name. body() infers StatisticsOverviewResponse from the function's return type.
        return retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/statistics/overview") {
                addDeviceHeaders()
                parameter("period", period)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    override suspend fun getDailyStats(
        startDate: String?,
        endDate: String?,
        limit: Int,
    ): DailyStatsResponse {
        // The date bounds are sent only when non-null and passed through exactly as the caller
        // formats them. limit is always sent.
        return retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/statistics/daily") {
                addDeviceHeaders()
                if (startDate != null) parameter("start_date", startDate)
                if (endDate != null) parameter("end_date", endDate)
                parameter("limit", limit)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    override suspend fun getReadingHistory(groupBy: String, year: Int?, limit: Int): HistoryResponse? =
        retryOnFailure {
            val response: HttpResponse = httpClient.get {
                url("${ApiBaseUrl.get()}/statistics/history")
                parameter("group_by", groupBy)
                year?.let { parameter("year", it) }
                parameter("limit", limit)
            }
            if (response.status.isSuccess()) {
                response.body<HistoryResponse>()
            } else {
                Napier.e("Fetch reading history failed: ${response.status.value}", tag = "BookRepo")
                null
            }
        }

    override suspend fun getAllReadingProgress(): List<ReadingProgressDto> =
        retryOnFailure {
            val response = httpClient.get {
                url("${ApiBaseUrl.get()}/progress")
            }
            if (!response.status.isSuccess()) {
                Napier.e("Fetch all progress failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }
            val body = response.body<ProgressListResponse>()
            body.progress
        }

    override suspend fun getBookmarks(bookId: Int): List<BookmarkDto> =
        retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/bookmarks/$bookId")
            if (!response.status.isSuccess()) {
                Napier.e("Fetch bookmarks for book $bookId failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }
            response.body<BookmarksResponse>().bookmarks
        }

    override suspend fun createBookmark(bookId: Int, request: CreateBookmarkRequest): BookmarkDto =
        retryOnFailure {
            val response = httpClient.post("${ApiBaseUrl.get()}/bookmarks/$bookId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<BookmarkDto>()
        }

    // Checks the response status directly instead of decoding a body.
    override suspend fun deleteBookmark(bookmarkId: String): Result<Unit> =
        retryOnFailure {
            val response = httpClient.delete("${ApiBaseUrl.get()}/bookmarks/$bookmarkId")
            // Success becomes Result.success(Unit). A non-success status throws rather than
            // returning Result.failure, so callers see the exception.
            if (response.status.isSuccess()) {
                Result.success(Unit)
            } else {
                Napier.e("Delete bookmark $bookmarkId failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }
        }

    /**
     * Sort helper for paginateSeries: it keeps the original DTO beside its lowercased name, so map
     * can recover the DTO after sorting.
     */
    data class NormalizedSeries(
        val series: SeriesDto,
        val normalizedName: String,
    )

    /**
     * Same helper for paginateAndSortAuthors, pairing each AuthorDto with its lowercased name.
     */
    data class NormalizedAuthor(
        val author: AuthorDto,
        val normalizedName: String,
    )
}
