package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

// Genre books lookup: requests a page of books for a genre and retries failed calls.
class BookApi(
    private val client: HttpClient,
) {

    suspend fun getGenreBooks(
        genre: String,
        sort: String = "recent",
        page: Int = 1,
        perPage: Int = 24,
        tagSpecs: List<String> = emptyList(),
    ): Result<GenreBooksResponse> = runCatching {
        retryOnFailure {
            // Path-part encoding keeps a genre containing slashes or spaces inside one path
            // segment.
            val response = client.get("${ApiBaseUrl.get()}/genres/${genre.encodeURLPathPart()}/books") {
                parameter("sort", sort)
                parameter("page", page)
                parameter("per_page", perPage)

                // Each spec becomes its own repeated tags[] parameter; an empty list adds none.
                tagSpecs.forEach { spec ->
                    parameter("tags[]", spec)
                }
            }

            // Throwing on a non-2xx status lets retryOnFailure and runCatching see the failure,
            // rather than decoding an error body as GenreBooksResponse.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GenreBooksResponse>()
        }
    }

}
