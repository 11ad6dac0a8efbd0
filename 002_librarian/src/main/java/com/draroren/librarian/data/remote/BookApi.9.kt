package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.data.remote.dto.SyncEventsResponse
import com.draroren.librarian.data.remote.dto.SyncRequest
import com.draroren.librarian.data.remote.dto.SyncResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Sync calls that post progress and events to the server, retrying on failure and
// wrapping the outcome in a Result.
class BookApi(private val client: HttpClient) {

    /**
     * Any exception, including the one left once retries stop, comes back as Result.failure
     * instead of reaching the caller.
     */
    suspend fun syncProgress(request: SyncRequest): Result<SyncResponse> = runCatching {
        retryOnFailure {
            val response =
                client.post(syncUrl("/sync/progress")) {
                    addSyncAuth()
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            if (!response.status.isSuccess()) {
                // Throwing inside the retried block makes an error status count as a failed
                // attempt, rather than being decoded as a response body.
                throw toApiException(response)
            }
            response.body()
        }
    }

    /**
     * The overrides go only to syncUrl and addSyncAuth for this call; the body is sent the same
     * either way.
     */
    suspend fun syncEvents(
        request: SyncEventsRequest,
        baseUrlOverride: String? = null,
        authTokenOverride: String? = null,
    ): Result<SyncEventsResponse> = runCatching {
        retryOnFailure {
            val response =
                client.post(syncUrl("/sync/events", baseUrlOverride)) {
                    addSyncAuth(authTokenOverride)
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            if (!response.status.isSuccess()) {
                throw toApiException(response)
            }
            response.body()
        }
    }
}
