package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorsResponse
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

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase
) : BookRepository {

    private companion object

    // Fetches every page of authors, then replaces the cached author list with the result.
    private suspend fun refreshAuthorsInBackground() {
        // Any failure, including a page that still fails after retries, is only logged. Since
        // writes start only after every page arrives, the cache is then left as it was.
        try {
            Napier.d("Background refresh: authors", tag = "BookRepo")
            val allAuthors = mutableListOf<com.draroren.librarian.data.remote.dto.AuthorDto>()
            var page = 1
            var hasNext = true

            // Pages start at 1 and stay in memory until the server reports no next page.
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
                        // Throwing lets retryOnFailure retry a non-success status for this page.
                        throw httpResponse.toApiException()
                    }
                    httpResponse.body<AuthorsResponse>()
                }
                allAuthors.addAll(response.authors)
                hasNext = response.pagination.hasNext
                page++
            }

            // An empty result never clears the cache, so an empty server response keeps the old
            // list and sync timestamp.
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

}
