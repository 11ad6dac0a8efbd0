/*
 * Posts a recommendation as JSON for the book given by serverBookId and returns the decoded
 * response, throwing whatever toApiException builds when the status is outside 2xx.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SendRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.SendRecommendationResponseDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

suspend fun sendRecommendationCall(
    api: CommunityApi,
    serverBookId: Int,
    request: SendRecommendationRequestDto,
): SendRecommendationResponseDto {
    val response = api.httpClient.post {
        // The book id goes in the path, not the body: for example, serverBookId 42 posts to
        // baseUrl()/recommendations/42.
        url("${api.baseUrl()}/recommendations/$serverBookId")
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }

    return response.body()
}
