/*
 * Sends the new community settings as a JSON PUT to baseUrl() plus /community/settings and returns
 * the settings the server sends back.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunitySettingsDto
import com.draroren.librarian.data.remote.dto.UpdateCommunitySettingsRequestDto
import com.draroren.librarian.util.toApiException

import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun CommunityApi.putCommunitySettings(
    request: UpdateCommunitySettingsRequestDto,
): CommunitySettingsDto {
    val response = httpClient.put("${baseUrl()}/community/settings") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }
    // Any non-2xx status throws the exception built by toApiException, so callers never get a
    // decoded body from a failed request.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
