/*
 * Sends the caller's notification preferences to the community server as a JSON PUT, and returns
 * the preferences the server sends back. The DTO is fixed at construction, so each invocation
 * resends the same body.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.NotificationPreferencesDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class UpdateNotificationPreferencesRequest(
    private val api: CommunityApi,
    private val request: NotificationPreferencesDto,
) {
    suspend operator fun invoke(): NotificationPreferencesDto {
        val response = api.httpClient.put {
            url("${api.baseUrl()}/notifications/preferences")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A non-2xx reply throws via toApiException, so body() is reached only on success.
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body()
    }
}
