package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    /**
     * Fetches the series list with paging, an optional favorites filter and tag filters,
     * retried on failure.
     */
    suspend fun getSeries(
        page: Int = 1,
        perPage: Int = 50,
        favorites: Boolean = false,
        tagSpecs: List<String> = emptyList(),
    ): Result<SeriesResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/series") {
                parameter("page", page)
                parameter("per_page", perPage)
                // False omits the parameter entirely.
                if (favorites) parameter("favorites", true)
                // Each tag is sent as a repeated "tags[]" parameter; an empty list sends none.
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            // A non-success status becomes an exception so retryOnFailure sees it; a failure that
            // still escapes ends up as Result.failure via runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

}
