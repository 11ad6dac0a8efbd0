package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CreateListeningGoalRequest
import com.draroren.librarian.data.remote.dto.ListeningGoalResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Members declared elsewhere in the class and used here:
//   fun syncUrl(path: String): String
//   fun HttpRequestBuilder.addSyncAuth()
class BookApi(
    private val client: HttpClient,
) {

    // Posts the request to the sync endpoint and reads back the created goal, retrying on failure.
    suspend fun createListeningGoal(
        request: CreateListeningGoalRequest
    ): Result<ListeningGoalResponse> = runCatching {
        retryOnFailure {
            // The request is built inside the retried block, so each attempt posts afresh and adds
            // its own auth.
            val response = client.post(syncUrl("/goals/listening")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // A non-success status is thrown rather than returned, so retryOnFailure sees it as a
            // failure and, once retries stop, runCatching turns it into a failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<ListeningGoalResponse>()
        }
    }

}
