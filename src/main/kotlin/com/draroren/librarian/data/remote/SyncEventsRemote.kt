/*
 * Sends a batch of sync events as JSON to the server's /sync/events endpoint and returns the
 * decoded response. The caller may override both the base URL and the bearer token.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.data.remote.dto.SyncEventsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun BookApi.syncEventsRemote(
    baseUrlOverride: String?,
    authTokenOverride: String?,
    request: SyncEventsRequest
): SyncEventsResponse {
    // A null override falls back to the configured base URL. A non-null override is used as given.
    val baseUrl = baseUrlOverride ?: ApiBaseUrl.get()
    val response = client.post("$baseUrl/sync/events") {
        addDeviceHeaders()
        // A null or blank token adds no Authorization header here, but device headers are still
        // sent.
        if (!authTokenOverride.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $authTokenOverride")
        contentType(ContentType.Application.Json)
        setBody(request)
    }
    // Any non-2xx status throws before the body is decoded.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
