/*
 * Fetches notification preferences from the community API, decoding a successful body into a DTO.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.NotificationPreferencesDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

suspend fun CommunityApi.getNotificationPreferences(): NotificationPreferencesDto {
    val response = httpClient.get("${baseUrl()}/notifications/preferences")
    // Checking the status before body() keeps an error payload from being decoded as preferences.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
