package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // Taking a book off the queue resets its status to "not_started".
    suspend fun removeFromQueue(bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post("${ApiBaseUrl.get()}/status/$bookId/set") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("status" to "not_started"))
            }
            // Without this throw, a rejected request would return normally and be reported as
            // success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    /**
     * Any exception that escapes retryOnFailure comes back as a failed Result instead of being
     * thrown to the caller.
     */
    suspend fun reorderQueue(queueItems: List<QueueItemDto>): Result<Unit> = runCatching {
        retryOnFailure { reorderQueueAttempt(queueItems) }
    }

}
