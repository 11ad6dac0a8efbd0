package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.domain.player2.RatingRequest
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class BookApi(
    private val client: HttpClient,
) {

    /**
     * Submits a rating, with an optional review, for a skin.
     * POST {skins base url}/skins/{skinId}/rate
     */
    suspend fun rateSkin(skinId: String, rating: Int, review: String? = null): Result<Unit> = runCatching {
        // The whole request is rebuilt on each attempt, and any exception left after retrying is
        // returned as a failed Result instead of being thrown.
        retryOnFailure {
            // The base URL is read again on every attempt, not once per call.
            client.post("${SkinsBaseUrl.get()}/skins/$skinId/rate") {
                contentType(ContentType.Application.Json)
                setBody(RatingRequest(rating = rating, review = review))
            }
            // Discards the response so the call yields Unit.
            Unit
        }
    }

    /**
     * Gets one page of the current user's skins.
     *
     * @param page page number (default: 1)
     * @param pageSize items per page (default: 20)
     */
    suspend fun getMySkins(
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<PaginatedSkinsResponse> = runCatching {
        retryOnFailure {
            fetchMySkins(
                page = page,
                pageSize = pageSize,
            )
        }
    }

}
