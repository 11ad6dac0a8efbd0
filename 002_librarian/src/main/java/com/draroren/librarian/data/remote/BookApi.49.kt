package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ListeningGoalResponse
import com.draroren.librarian.data.remote.dto.UpdateListeningGoalRequest
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // Sends the updated goal to the sync server; retried on failure, errors are returned as a failed Result.
    suspend fun updateListeningGoal(
        goalId: Int,
        request: UpdateListeningGoalRequest,
    ): Result<ListeningGoalResponse> = runCatching {
        retryOnFailure {
            // Built inside the retry block so each attempt rebuilds the request, auth headers
            // included.
            val response = client.put(syncUrl("/goals/listening/$goalId")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Non-success statuses must throw so retryOnFailure counts them as failures; otherwise
            // body() would try decoding the error payload as a ListeningGoalResponse.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body()
        }
    }
}
