/*
 * Fetches community settings with a GET request and returns the response body as a
 * CommunitySettingsDto, failing on a non-success status.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunitySettingsDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

suspend fun fetchCommunitySettings(
    httpClient: HttpClient,
    baseUrl: () -> String
): CommunitySettingsDto {
    // The base URL lambda is called on each request, so the current value is read at call time.
    val url = "${baseUrl()}/community/settings"
    val response = httpClient.get(url)
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body()
}
