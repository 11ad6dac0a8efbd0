package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ListeningGoalListResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/**
 * Network interface for the book/sync REST API, built on Ktor Client.
 */
class BookApi(private val client: HttpClient) {

    /**
     * GET /goals/listening → listening goals. The request is retried on failure;
     * a non-success status is thrown as an API exception.
     */
    suspend fun getListeningGoals(): Result<ListeningGoalListResponse> = runCatching {
        // The status check runs inside the retry block, so an error status throws where
        // retryOnFailure sees it; runCatching turns whatever escapes into a failed Result.
        retryOnFailure {
            client.get(syncUrl("/goals/listening")) {
                addSyncAuth()
                addDeviceHeaders()
            }.let { response ->
                if (!response.status.isSuccess()) throw response.toApiException()
                // Reached only on success, so error bodies are never parsed as this type.
                response.body<ListeningGoalListResponse>()
            }
        }
    }

}
