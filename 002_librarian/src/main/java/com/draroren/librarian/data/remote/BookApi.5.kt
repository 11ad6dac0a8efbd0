package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncPositionsRequest
import com.draroren.librarian.data.remote.dto.SyncPositionsResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {

    /**
     * Any failure, including that thrown API exception, is returned as Result.failure instead of
     * propagating.
     */
    suspend fun pushPositions(request: SyncPositionsRequest): Result<SyncPositionsResponse> = runCatching {
        retryOnFailure {
            // A non-2xx status throws inside retryOnFailure before body() runs, so an error
            // payload is never parsed as SyncPositionsResponse.
            client.post(syncUrl("/sync/positions")) {
                addSyncAuth()
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }.also { if (!it.status.isSuccess()) throw it.toApiException() }
                .body<SyncPositionsResponse>()
        }
    }

}
