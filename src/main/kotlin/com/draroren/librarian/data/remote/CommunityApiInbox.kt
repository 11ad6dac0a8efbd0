/*
 * Fetches the recommendation inbox from the community API, decoding a successful response into
 * DTOs and throwing the converted error otherwise.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

suspend fun CommunityApi.getInbox(includeResolved: Boolean): List<CommunityRecommendationDto> {
    val response = httpClient.get("${baseUrl()}/recommendations/inbox") {
        // The status=all query parameter is added only when includeResolved is true.
        if (includeResolved) parameter("status", "all")
    }
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
