package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BookMatchSearchRequest
import com.draroren.librarian.data.remote.dto.BookMatchSearchResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // Posts the request as JSON with retries, checks the response status and decodes the body.
    suspend fun searchForMatch(request: BookMatchSearchRequest): Result<BookMatchSearchResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val httpResponse = client.post("${ApiBaseUrl.get()}/books/match/search") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // Throwing inside the retried block makes a non-2xx status fail the attempt just
                // as a network error does. runCatching turns whatever escapes into Result.failure.
                if (!httpResponse.status.isSuccess()) {
                    throw httpResponse.toApiException()
                }
                httpResponse.body()
            }
        }
}
