package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BatchBookResponse
import com.draroren.librarian.data.remote.dto.BatchRequest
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
    // Posts the batch request with retries; failures, including non-success
    // statuses turned into API exceptions, end up in the returned Result.
    suspend fun batchBooks(request: BatchRequest): Result<List<BatchBookResponse>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses the current
            // value.
            val response = client.post("${ApiBaseUrl.get()}/books/batch") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Checking the status before body() keeps an error payload from being parsed as a book
            // list; the exception then goes to retryOnFailure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<List<BatchBookResponse>>()
        }
    }

}
