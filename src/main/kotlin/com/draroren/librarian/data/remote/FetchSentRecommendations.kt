/*
 * Fetches the sent recommendations with a GET request and returns the response body as a list of
 * CommunityRecommendationDto.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

suspend fun fetchSentRecommendations(
    httpClient: HttpClient,
    baseUrl: () -> String
): List<CommunityRecommendationDto> {
    val url = "${baseUrl()}/recommendations/sent"
    val response = httpClient.get(url)
    // A non-2xx status throws the exception built by toApiException before the body is read, so a
    // failed request does not come back as a list.
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body()
}
