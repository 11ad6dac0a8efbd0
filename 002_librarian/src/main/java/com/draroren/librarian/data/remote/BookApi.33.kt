package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.domain.player2.RatingRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Each call returns a Result instead of throwing. A failure surfaces only after retryOnFailure has
 * given up.
 */
class BookApi(
    private val client: HttpClient
) {
    /**
     * Get recent themes
     * @param page Page number (1-indexed)
     * @param pageSize Number of items per page
     */
    suspend fun getRecentThemes(page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> {
        return runCatching {
            // The base URL is read inside the retried block, so every attempt reads ApiBaseUrl
            // again.
            retryOnFailure {
                client.get("${ApiBaseUrl.get()}/themes/recent") {
                    parameter("page", page)
                    // Page and page size are sent as given, with no range check in this method.
                    parameter("page_size", pageSize)
                }.body<PaginatedThemesResponse>()
            }
        }
    }

    /**
     * Search themes
     * @param query Search term
     * @param page Page number (1-indexed)
     * @param pageSize Number of items per page
     */
    suspend fun searchThemes(query: String, page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> {
        return runCatching {
            retryOnFailure {
                client.get("${ApiBaseUrl.get()}/themes/search") {
                    parameter("q", query)
                    parameter("page", page)
                    parameter("page_size", pageSize)
                }.body<PaginatedThemesResponse>()
            }
        }
    }

    /**
     * Rate a theme, with an optional review
     */
    suspend fun rateTheme(themeId: String, rating: Int, review: String? = null): Result<Unit> {
        return runCatching {
            retryOnFailure {
                client.post("${ApiBaseUrl.get()}/themes/$themeId/rate") {
                    contentType(ContentType.Application.Json)
                    setBody(RatingRequest(rating = rating, review = review))
                }
                // The response body is never read. Success only means the post completed without
                // an exception.
                Unit
            }
        }
    }
}
