package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    override suspend fun getBooksBySeries(
        seriesId: Int,
        page: Int,
        perPage: Int,
        sort: String?,
        order: String?,
    ): BooksResponse {
        val response: BooksResponse = retryOnFailure {
            // The base URL is read again on every attempt.
            val response = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("series_id", seriesId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
                // A null sort or order leaves that parameter out of the request.
                sort?.let { parameter("sort", it) }
                order?.let { parameter("order", it) }
            }

            // A non-success status throws before any decoding, so error bodies are never parsed as
            // BooksResponse.
            if (!response.status.isSuccess()) {
                Napier.e("Fetch books by series failed: ${response.status.value}", tag = "BookRepo")
                throw response.toApiException()
            }

            response.body<BooksResponse>()
        }
        // Filtering runs once, on the final decoded result, outside the retry block.
        return response.filterBlocked()
    }
}
