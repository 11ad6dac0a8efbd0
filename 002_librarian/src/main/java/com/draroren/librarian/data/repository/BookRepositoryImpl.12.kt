package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
    private val repositoryScope: CoroutineScope,
    private val seriesFetchMutex: Mutex,
) : BookRepository {

    override suspend fun getAuthorsByGenre(
        genreId: Int?,
        genreName: String?,
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): AuthorsResponse {
        // The status check sits inside the retry block, so a non-success response throws from
        // within it.
        return retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/authors") {
                addDefaultLanguageFilter()
                parameter("page", page)
                parameter("per_page", perPage)
                parameter("sort", sort)
                // A null filter is left out of the query entirely rather than sent empty.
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
        return getAllSeriesSorted(page, perPage, sort = "name_asc", search = null)
    }

    override suspend fun getAllSeriesSorted(
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): SeriesResponse {
        ensureBrowseCacheSource()
        // Fast path: if cache already has data, respond immediately
        val cached = database.getCachedSeries()
        if (cached.isNotEmpty()) {
            // Refresh in background if cache is stale
            if (database.isCacheStale("series")) {
                // The refresh runs in repositoryScope rather than the caller's scope, so it
                // outlives this call, and this call still returns the stale rows.
                repositoryScope.launch { refreshSeriesInBackground() }
            }
            // Paging, sorting and search are applied locally to the full cached list, not sent to
            // the API.
            return paginateSeries(cached, page, perPage, sort, search)
        }

        // First-time fetch: mutex prevents concurrent API calls from parallel coroutines
        return seriesFetchMutex.withLock {
            // Double-check: another caller may have populated the cache while we waited
            val cachedAfterLock = database.getCachedSeries()
            if (cachedAfterLock.isNotEmpty()) {
                return@withLock paginateSeries(cachedAfterLock, page, perPage, sort, search)
            }
            // This runs while the lock is held, so callers queued behind it reach the recheck only
            // after it finishes.
            fetchAndCacheAllSeries(page, perPage, sort, search)
        }
    }

}
