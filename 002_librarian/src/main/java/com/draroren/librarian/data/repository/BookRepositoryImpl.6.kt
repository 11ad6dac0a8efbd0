package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.remote.dto.SeriesDto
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

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
    private val repositoryScope: CoroutineScope,
) : BookRepository {

    companion object {
        private const val TAG = "BookRepo"
    }

    // ── Books ──────────────────────────────────────────────────────────────

    override suspend fun searchBooks(request: SearchRequest): BooksResponse {
        // The status check sits inside the retried block, so a non-success status is thrown from
        // there instead of being parsed as a BooksResponse.
        val response = retryOnFailure {
            httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter(this)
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
        // Callers only ever get the filtered response, never the raw one.
        return filterBlocked(response)
    }

    override suspend fun getGenres(): List<GenreDto> {
        ensureBrowseCacheSource()

        // Serve cached genres right away; refresh them in the background when stale
        val cached = database.getCachedGenres()
        // An empty cache counts as a miss, so an empty genre list is always fetched rather than
        // served.
        if (cached.isNotEmpty()) {
            if (database.isCacheStale("genres")) {
                // Launched on repositoryScope so the refresh can outlive this call; the stale list
                // is returned immediately.
                repositoryScope.launch { refreshGenresInBackground() }
            }
            return cached
        }

        return fetchAndCacheGenres()
    }

    /**
     * Always empty, whatever the query.
     */
    override suspend fun getAutocompleteAuthors(query: String): List<AuthorDto> =
        emptyList()

    override suspend fun getAutocompleteSeries(query: String): List<SeriesDto> =
        emptyList()
}
