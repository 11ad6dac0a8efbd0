package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.RemotePositionsResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookApi(
    internal val client: HttpClient
) {

    // Fetches reading positions from the sync server, optionally only those changed since a given point.
    suspend fun getPositions(since: String? = null): Result<RemotePositionsResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/sync/positions")) {
                addSyncAuth()
                addDeviceHeaders()
                // With no since value the parameter is left off and every position is requested.
                if (since != null) {
                    parameter("since", since)
                }
            }
            // A non-2xx status is thrown rather than parsed, so it reaches retryOnFailure and ends
            // up as a failed Result instead of a body.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<RemotePositionsResponse>()
        }
    }

}
