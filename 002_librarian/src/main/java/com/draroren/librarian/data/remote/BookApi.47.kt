package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ListeningGoalListResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // Fetches the listening-goal history from the sync service, retrying on failure
    // and turning non-success responses into API exceptions.
    suspend fun getListeningGoalHistory(): Result<ListeningGoalListResponse> = runCatching {
        // Anything that escapes retryOnFailure, including the API exception below, is caught by
        // runCatching and returned as a failed Result rather than thrown to the caller.
        retryOnFailure {
            client.get {
                url(syncUrl("/goals/listening/history"))
                addSyncAuth()
                addDeviceHeaders()
            }.let { response ->
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Decoding happens only after the status check, so error payloads are never parsed
                // as a goal list.
                response.body<ListeningGoalListResponse>()
            }
        }
    }

}
