package com.draroren.librarian.data.repository

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.data.remote.dto.PaginationDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlin.time.Instant

@StabilityInferred(parameters = 0)
class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
) : BookRepository {

    // Downloads every author page, refreshes the local cache, then pages and sorts locally.
    private suspend fun fetchAndCacheAllAuthors(
        page: Int,
        perPage: Int,
        sort: String,
    ): AuthorsResponse {
        val allAuthors = mutableListOf<AuthorDto>()
        var currentPage = 1
        var hasMore = true

        while (hasMore) {
            val response =
                retryOnFailure {
                    val res =
                        httpClient.get("${ApiBaseUrl.get()}/authors") {
                            addDefaultLanguageFilter()
                            parameter("page", currentPage)
                            // Always fetches 100 per page in name order; the caller's perPage and
                            // sort are applied locally afterwards.
                            parameter("per_page", 100)
                            parameter("sort", "name_asc")
                        }
                    if (!res.status.isSuccess()) {
                        Napier.e(
                            "Fetch authors page $currentPage failed: ${res.status.value}",
                            tag = "BookRepo",
                        )
                        // Throwing lets retryOnFailure see the failed page; if it still fails, the
                        // whole download aborts before the cache is touched.
                        throw res.toApiException()
                    }
                    res.body<AuthorsResponse>()
                }

            allAuthors.addAll(response.authors)
            // Loops until the server reports no next page, so the total depends entirely on
            // hasNext.
            hasMore = response.pagination.hasNext
            currentPage++
        }

        // An empty download leaves the old cache and sync timestamp in place.
        if (allAuthors.isNotEmpty()) {
            // Clearing first means authors missing from this download do not linger in the cache.
            database.clearAuthorCache()
            database.cacheAuthors(allAuthors)
            val currentTimestamp =
                Instant
                    .fromEpochMilliseconds(PlatformTime.currentTimeMillis())
                    .toEpochMilliseconds()
            database.updateLastSyncTimestamp("authors", currentTimestamp)
            Napier.i("Cached ${allAuthors.size} authors", tag = "BookRepo")
        }

        return paginateAndSortAuthors(allAuthors, page, perPage, sort)
    }

    private fun paginateAndSortAuthors(
        authors: List<AuthorDto>,
        page: Int,
        perPage: Int,
        sort: String,
    ): AuthorsResponse {
        // Any unrecognised sort falls back to ascending normalized name.
        val sortedAuthors =
            when (sort) {
                "book_count_desc" -> authors.sortedByDescending { it.bookCount }
                "name_desc" -> authors.withNormalizedAuthorNames().sortedByDescending { it.normalizedName }.map { it.author }
                "book_count_asc" -> authors.sortedBy { it.bookCount }
                else -> authors.withNormalizedAuthorNames().sortedBy { it.normalizedName }.map { it.author }
            }
        // page is 1-based, so page 3 with perPage 20 covers indices 40 through 59.
        val startIndex = (page - 1) * perPage
        val endIndex = minOf(startIndex + perPage, sortedAuthors.size)

        val pageData =
            if (startIndex < sortedAuthors.size) {
                sortedAuthors.subList(startIndex, endIndex)
            } else {
                emptyList()
            }

        // Ceiling division, so perPage must be positive: 250 authors at 20 per page gives 13
        // pages.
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

    private companion object
}
