package com.draroren.librarian.data.remote

import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // Puts a book into the reading queue, retried on failure and checked against the response status.
    suspend fun addToQueue(bookId: Int, startDate: String? = null): Result<Unit> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val response: HttpResponse = client.post("${ApiBaseUrl.get()}/status/$bookId/set") {
                    contentType(ContentType.Application.Json)
                    setBody(mapOf("status" to "queue", "target_date" to startDate))
                }
                // Ktor returns non-2xx responses without throwing by default, so the status is
                // checked here; the thrown exception reaches runCatching as a failed Result.
                if (!response.status.isSuccess()) throw response.toApiException()
            }
        }
}
