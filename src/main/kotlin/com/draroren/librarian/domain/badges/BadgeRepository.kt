/*
 * Declares the contract for loading badge data: the catalog, a user's earned badges, stats,
 * per-category groupings, progress, unnotified badges and leaderboards. Each suspend call returns
 * a Result holding either the response DTO or a failure. It also offers an optional cached
 * snapshot, a Flow of new badges and cache clear and refresh operations.
 */
package com.draroren.librarian.domain.badges

import com.draroren.librarian.data.remote.dto.BadgeCategoriesResponse
import com.draroren.librarian.data.remote.dto.BadgeProgressResponse
import com.draroren.librarian.data.remote.dto.BadgeResponse
import com.draroren.librarian.data.remote.dto.BadgeStatsResponse
import com.draroren.librarian.data.remote.dto.LeaderboardResponse
import com.draroren.librarian.data.remote.dto.MarkNotifiedResponse
import com.draroren.librarian.data.remote.dto.UnnotifiedBadgesResponse
import com.draroren.librarian.data.remote.dto.UserBadgesResponse
import com.draroren.librarian.domain.model.Badge
import kotlinx.coroutines.flow.Flow

interface BadgeRepository {
    /**
     * Filters default to null and useCache to true, so a bare call passes no filters with caching
     * enabled.
     */
    suspend fun getBadges(
        category: String? = null,
        tier: String? = null,
        earnedOnly: Boolean? = null,
        useCache: Boolean = true
    ): Result<BadgeResponse>

    /**
     * The default body returns null, so implementations that don't override it report no snapshot.
     */
    suspend fun getCachedSnapshot(): BadgeSnapshot? = null

    suspend fun getUserBadges(
        limit: Int? = null,
        recentOnly: Boolean? = null
    ): Result<UserBadgesResponse>

    suspend fun getBadgeStats(): Result<BadgeStatsResponse>

    suspend fun getBadgesByCategory(): Result<BadgeCategoriesResponse>

    suspend fun getBadgeProgress(
        showEarned: Boolean? = null,
        category: String? = null,
        minProgress: Int? = null
    ): Result<BadgeProgressResponse>

    suspend fun getUnnotifiedBadges(): Result<UnnotifiedBadgesResponse>

    suspend fun markBadgesNotified(badgeIds: List<Int>): Result<MarkNotifiedResponse>

    /**
     * With no arguments this asks for 10 entries in the "month" timeframe.
     */
    suspend fun getBadgeLeaderboard(
        timeframe: String = "month",
        limit: Int = 10
    ): Result<LeaderboardResponse>

    /**
     * This is the only non-suspending accessor, and it yields Badge domain models rather than
     * DTOs.
     */
    fun observeNewBadges(): Flow<List<Badge>>

    suspend fun clearCache()

    suspend fun refreshCache()
}
