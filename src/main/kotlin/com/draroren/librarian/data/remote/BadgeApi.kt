package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BadgeCategoriesResponse
import com.draroren.librarian.data.remote.dto.BadgeProgressResponse
import com.draroren.librarian.data.remote.dto.BadgeResponse
import com.draroren.librarian.data.remote.dto.BadgeStatsResponse
import com.draroren.librarian.data.remote.dto.LeaderboardResponse
import com.draroren.librarian.data.remote.dto.MarkNotifiedRequest
import com.draroren.librarian.data.remote.dto.MarkNotifiedResponse
import com.draroren.librarian.data.remote.dto.UnnotifiedBadgesResponse
import com.draroren.librarian.data.remote.dto.UserBadgesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * API client for Badge-related endpoints.
 *
 * Endpoints:
 * - GET /badges - All available badges
 * - GET /badges/user - User's earned badges
 * - GET /badges/stats - Badge statistics
 * - GET /badges/categories - Badges grouped by category
 * - GET /badges/progress - Progress toward unearned badges
 * - GET /badges/unnotified - Newly earned badges for celebration
 * - POST /badges/mark-notified - Mark badges as viewed
 * - GET /badges/leaderboard - Top badge earners
 *
 * Uses DeviceIdProvider for device identification headers.
 */
class BadgeApi(
    private val httpClient: HttpClient,
    private val deviceIdProvider: DeviceIdProvider? = null
) {

    /**
     * Add required device headers to request.
     */
    private fun HttpRequestBuilder.addDeviceHeaders() {
        // A null provider or a null value from it falls back to a placeholder, so both device
        // headers go out on every request.
        val deviceId = deviceIdProvider?.getDeviceId() ?: "unknown_device"
        header("X-Device-ID", deviceId)
        val deviceName = deviceIdProvider?.getDeviceName() ?: "Unknown"
        header("X-Device-Name", deviceName)
    }

    /**
     * GET /badges
     * Fetch all available badges with optional filters.
     * 
     * @param category Filter by category
     * @param tier Filter by tier
     * @param earnedOnly Only return earned badges
     * @throws ApiException on network or server errors
     */
    suspend fun getBadges(
        category: String? = null,
        tier: String? = null,
        earnedOnly: Boolean? = null
    ): BadgeResponse {
        val result = safeNetworkCall("Fetch Badges") {
            // ApiBaseUrl.get() is read on each call, so a changed base URL applies from the next
            // request onward.
            val response = httpClient.get("${ApiBaseUrl.get()}/badges") {
                addDeviceHeaders()
                // Ktor's parameter() skips null values, so an unset filter is left out of the
                // query rather than sent empty.
                parameter("category", category)
                parameter("tier", tier)
                // earned_only is sent as 1 or 0, while recent_only and show_earned are sent as
                // "true" or "false" through toString(). Keep each format as it is unless the
                // server side changes too.
                earnedOnly?.let { parameter("earned_only", if (it) 1 else 0) }
            }

            // A non-2xx status is thrown before body() runs, so an error payload is never decoded
            // as BadgeResponse.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }

            response.body<BadgeResponse>()
        }

        // This method and getUserBadges log and rethrow, so callers must catch. The other methods
        // return a Result and never throw.
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "BadgeApi")
                throw result.exception
            }
        }
    }

    /**
     * GET /badges/user
     * Fetch badges for the current user.
     * 
     * @param limit Limit number of results
     * @param recentOnly Only return recently earned badges
     * @throws ApiException on network or server errors
     */
    suspend fun getUserBadges(
        limit: Int? = null,
        recentOnly: Boolean? = null
    ): UserBadgesResponse {
        // Same flow as getBadges. A non-2xx status becomes response.toApiException() inside
        // safeNetworkCall.
        val result = safeNetworkCall("Fetch User Badges") {
            val response = httpClient.get("${ApiBaseUrl.get()}/badges/user") {
                addDeviceHeaders()
                parameter("limit", limit)
                parameter("recent_only", recentOnly)
            }

            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }

            response.body<UserBadgesResponse>()
        }

        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "BadgeApi")
                throw result.exception
            }
        }
    }

    /**
     * GET /badges/stats
     * Fetch badge statistics for the current user.
     */
    suspend fun getBadgeStats(): Result<BadgeStatsResponse> = runCatching {
        // Any exception in this block, including a failed decode, ends up in Result.failure
        // instead of reaching the caller.
        val response = httpClient.get("${ApiBaseUrl.get()}/badges/stats") {
            addDeviceHeaders()
        }

        if (!response.status.isSuccess()) {
            // The message carries only the HTTP status, not the response body.
            throw Exception("Failed to get badge stats: ${response.status}")
        }

        response.body<BadgeStatsResponse>()
    }

    /**
     * GET /badges/categories
     * Fetch badges grouped by category.
     */
    suspend fun getBadgesByCategory(): Result<BadgeCategoriesResponse> = runCatching {
        val response = httpClient.get("${ApiBaseUrl.get()}/badges/categories") {
            addDeviceHeaders()
        }

        if (!response.status.isSuccess()) {
            throw Exception("Failed to get badge categories: ${response.status}")
        }

        response.body<BadgeCategoriesResponse>()
    }

    /**
     * GET /badges/progress
     * Fetch progress toward unearned badges.
     * 
     * @param showEarned Include already earned badges
     * @param category Filter by category
     * @param minProgress Minimum progress to include
     */
    suspend fun getBadgeProgress(
        showEarned: Boolean? = null,
        category: String? = null,
        minProgress: Int? = null
    ): Result<BadgeProgressResponse> = runCatching {
        val response = httpClient.get("${ApiBaseUrl.get()}/badges/progress") {
            addDeviceHeaders()
            parameter("show_earned", showEarned)
            parameter("category", category)
            parameter("min_progress", minProgress)
        }

        if (!response.status.isSuccess()) {
            throw Exception("Failed to get badge progress: ${response.status}")
        }

        response.body<BadgeProgressResponse>()
    }

    /**
     * GET /badges/unnotified
     * Fetch newly earned badges that need celebration.
     */
    suspend fun getUnnotifiedBadges(): Result<UnnotifiedBadgesResponse> = runCatching {
        val response = httpClient.get("${ApiBaseUrl.get()}/badges/unnotified") {
            addDeviceHeaders()
        }

        if (!response.status.isSuccess()) {
            throw Exception("Failed to get unnotified badges: ${response.status}")
        }

        response.body<UnnotifiedBadgesResponse>()
    }

    /**
     * POST /badges/mark-notified
     * Mark badges as viewed/celebrated.
     */
    suspend fun markBadgesNotified(request: MarkNotifiedRequest): Result<MarkNotifiedResponse> = runCatching {
        val response = httpClient.post("${ApiBaseUrl.get()}/badges/mark-notified") {
            addDeviceHeaders()
            // The JSON content type is set before setBody so content negotiation serializes the
            // request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        if (!response.status.isSuccess()) {
            throw Exception("Failed to mark badges notified: ${response.status}")
        }

        response.body<MarkNotifiedResponse>()
    }

    /**
     * GET /badges/leaderboard
     * Fetch badge leaderboard showing top badge earners.
     * 
     * @param timeframe Time period (default "month")
     * @param limit Maximum number of users to return (default 10)
     */
    suspend fun getBadgeLeaderboard(
        timeframe: String = "month",
        limit: Int = 10
    ): Result<LeaderboardResponse> = runCatching {
        val response = httpClient.get("${ApiBaseUrl.get()}/badges/leaderboard") {
            addDeviceHeaders()
            parameter("timeframe", timeframe)
            // timeframe and limit are never null, so both are always sent. With no arguments the
            // query is timeframe=month&limit=10.
            parameter("limit", limit)
        }

        if (!response.status.isSuccess()) {
            throw Exception("Failed to get badge leaderboard: ${response.status}")
        }

        response.body<LeaderboardResponse>()
    }

}
