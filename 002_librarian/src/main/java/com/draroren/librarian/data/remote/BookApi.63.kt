package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.FeedbackRequest
import com.draroren.librarian.data.remote.dto.FeedbackResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Each call returns a Result rather than throwing, so transport errors and error statuses both
 * come back as failures.
 */
class BookApi(private val client: HttpClient) {

    suspend fun deleteMyTagFilter(filterId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/users/me/tag-filters/$filterId")
            // A non-success status must throw, because runCatching only turns exceptions into a
            // failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun submitFeedback(request: FeedbackRequest): Result<FeedbackResponse> =
        runCatching {
            val response = client.post("${ApiBaseUrl.get()}/feedback") {
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            // The body is read only after the status check, so an error payload is never decoded
            // as FeedbackResponse.
            response.body()
        }
}
