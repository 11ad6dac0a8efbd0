package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.RenameDeviceRequest
import com.draroren.librarian.util.toApiException
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /** Renames a device on the sync server. */
    suspend fun renameDevice(deviceId: String, name: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.put(syncUrl("/devices/$deviceId")) {
                addSyncAuth(); addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(RenameDeviceRequest(name))
            }
            // A non-success status must throw; otherwise runCatching would report a rejected
            // rename as success.
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }

    /** Deletes a device from the sync server. */
    suspend fun deleteDevice(deviceId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete(syncUrl("/devices/$deviceId")) {
                addSyncAuth(); addDeviceHeaders()
            }
            // A non-success status must throw, as in renameDevice, to be reported as a failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }
}
