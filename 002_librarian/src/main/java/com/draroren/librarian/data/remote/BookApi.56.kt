package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.SurpriseBookResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {

    // Fetches one random book from the discovery endpoint, retrying on failure,
    // and wraps the outcome in a Result.
    suspend fun getSurpriseBook(): Result<BookDto> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so each attempt uses its current value.
            val response = client.get("${ApiBaseUrl.get()}/discovery/surprise")
            // Non-success statuses are thrown rather than parsed, so they surface as a failed
            // Result instead of a body decoding error.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SurpriseBookResponse>().data
        }
    }

}
