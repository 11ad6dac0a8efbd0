package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunityPeopleDto
import com.draroren.librarian.data.remote.dto.NotificationPageDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * HTTP client for the community/notifications endpoints.
 */
class CommunityApi(
    private val httpClient: HttpClient,
    private val baseUrl: () -> String,
) {
    suspend fun getNotifications(since: Long, limit: Int): NotificationPageDto {
        // baseUrl is invoked on every request, so a changed base address applies to the next call
        // without rebuilding this client.
        val response = httpClient.get("${baseUrl()}/notifications") {
            parameter("since", since)
            parameter("limit", limit)
        }
        // Checked before body() so an error response becomes an exception rather than being parsed
        // as a NotificationPageDto.
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body<NotificationPageDto>()
    }

    suspend fun getCommunityPeople(): CommunityPeopleDto {
        val response = httpClient.get("${baseUrl()}/community/people")
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body<CommunityPeopleDto>()
    }
}
