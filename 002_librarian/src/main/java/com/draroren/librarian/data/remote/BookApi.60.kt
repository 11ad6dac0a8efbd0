package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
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

    // Fetches one page of a series' books, optionally filtered by genre ids and tag specs
    suspend fun getSeriesBooks(
        seriesId: Int,
        genreIds: List<Int> = emptyList(),
        tagSpecs: List<String> = emptyList(),
        page: Int = 1,
        perPage: Int = 100
    ): Result<SeriesBooksResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/series/$seriesId/books") {
                parameter("page", page)
                parameter("per_page", perPage)
                // Each id becomes its own "genre_ids[]" parameter, so the key repeats once per id;
                // an empty list adds none.
                genreIds.forEach { parameter("genre_ids[]", it) }
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            // Throwing inside retryOnFailure sends a non-2xx status down the same path as a
            // network error, and runCatching turns the last failure into Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SeriesBooksResponse>()
        }
    }

}
