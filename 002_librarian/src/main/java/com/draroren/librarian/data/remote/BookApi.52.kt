package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BookMatchDetailsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /**
     * Fetch the full match details for a book, retrying on failure.
     * A non-success status is turned into an API exception and returned as a failed Result.
     */
    suspend fun getMatchDetails(bookId: Int): Result<BookMatchDetailsResponse> = runCatching {
        // The throw stays inside retryOnFailure, so a non-success status counts as a failure there
        // too. runCatching only wraps whatever escapes.
        retryOnFailure {
            // The status is checked before body(), so an error response is never parsed as
            // BookMatchDetailsResponse.
            client.get("${ApiBaseUrl.get()}/books/match/$bookId/details").also { response ->
                if (!response.status.isSuccess()) throw response.toApiException()
            }.body<BookMatchDetailsResponse>()
        }
    }

}
