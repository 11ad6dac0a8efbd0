package com.draroren.librarian.data.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.MarkNotifiedRequest
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {

    /**
     * Mark badge ids as notified on the sync server, retried per [retryOnFailure].
     */
    suspend fun markBadgesNotified(badgeIds: List<Int>): Result<Unit> = runCatching {
        retryOnFailure {
            // Each attempt rebuilds the whole request, so auth and body are set again on every
            // retry.
            val response = client.post(syncUrl("/badges/mark-notified")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(MarkNotifiedRequest(badgeIds))
            }
            // Throwing makes a non-success status count as a failure for retryOnFailure, and
            // runCatching returns the final one as Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

}
