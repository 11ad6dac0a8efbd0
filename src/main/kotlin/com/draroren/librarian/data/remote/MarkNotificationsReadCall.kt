/*
 * Posts the request as JSON to the community API's notifications/read endpoint and returns the
 * decoded response, throwing whatever toApiException builds when the status is outside 2xx.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.MarkNotificationsReadRequestDto
import com.draroren.librarian.data.remote.dto.MarkNotificationsReadResponseDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

suspend fun markNotificationsReadCall(
    api: CommunityApi,
    request: MarkNotificationsReadRequestDto,
): MarkNotificationsReadResponseDto {
    val response = api.httpClient.post {
        url("${api.baseUrl()}/notifications/read")
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    // The status is checked before the body is read, so a failed reply raises an exception instead
    // of being parsed into the response DTO.
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }

    return response.body()
}
