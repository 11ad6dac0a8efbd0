package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.GenreSeriesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // Fetches one page of series for a genre; failures are retried and then wrapped in the Result.
    suspend fun getGenreSeries(genre: String, sort: String = "alpha", page: Int = 1, perPage: Int = 24, tagSpecs: List<String> = emptyList()): Result<GenreSeriesResponse> {
        return runCatching {
            retryOnFailure {
                val response = client.get {
                    // The genre is percent-encoded as one path segment, so a slash or space in it
                    // cannot change the route.
                    url("${ApiBaseUrl.get()}/genres/${genre.encodeURLPathPart()}/series")
                    parameter("sort", sort)
                    parameter("page", page)
                    parameter("per_page", perPage)
                    // Each tag adds its own repeated "tags[]" parameter; an empty list sends none.
                    tagSpecs.forEach { parameter("tags[]", it) }
                }
                if (response.status.isSuccess()) {
                    response.body<GenreSeriesResponse>()
                } else {
                    // Throwing here lets retryOnFailure see non-success statuses as failures, not
                    // just transport errors.
                    throw response.toApiException()
                }
            }
        }
    }

}
