package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ListeningGoalBreakdownResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // ── Listening goal lifecycle ──────────────────────────────────────────────

    /** Delete a listening goal from the server.  Returns success once the record is removed. */
    suspend fun deleteListeningGoal(goalId: Int): Result<Unit> =
        runCatching {
            // runCatching wraps the retry, so only what escapes retryOnFailure becomes the failed
            // Result.
            retryOnFailure {
                val response =
                    client.delete(syncUrl("/goals/listening/$goalId")) {
                        addSyncAuth()
                    }
                // A non-success status is thrown so it propagates out of the retry block like a
                // network error, and the caller gets a failed Result instead of success.
                if (!response.status.isSuccess()) throw response.toApiException()
            }
        }

    /** GET /goals/listening/{goalId}/breakdown -- the breakdown of a listening goal. */
    suspend fun getListeningGoalBreakdown(goalId: Int): Result<ListeningGoalBreakdownResponse> =
        runCatching {
            retryOnFailure {
                val response =
                    client.get(syncUrl("/goals/listening/$goalId/breakdown")) {
                        addSyncAuth()
                        addDeviceHeaders()
                    }
                if (!response.status.isSuccess()) throw response.toApiException()
                // The body is read only after the status check, so an error payload is never
                // parsed as a breakdown.
                response.body<ListeningGoalBreakdownResponse>()
            }
        }

}
