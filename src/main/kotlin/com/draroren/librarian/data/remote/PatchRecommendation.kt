/*
 * Sends an UpdateRecommendationRequestDto as a JSON PATCH to baseUrl() plus /recommendations/ and
 * the id (id 42 gives .../recommendations/42), then returns the decoded reply.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.UpdateRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.UpdateRecommendationResponseDto
import com.draroren.librarian.util.toApiException

import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun CommunityApi.patchRecommendation(
    recommendationId: Int,
    request: UpdateRecommendationRequestDto,
): UpdateRecommendationResponseDto {
    val response = httpClient.patch("${baseUrl()}/recommendations/$recommendationId") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }
    // Status is checked before body(), so a failed call throws instead of decoding an error reply
    // as UpdateRecommendationResponseDto.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
