/*
 * Wraps the badge API with two fallback layers: fields held in memory, and JSON copies saved
 * through the optional settings manager. The catalog, user-badge and stats reads go to the network
 * first, store each success in memory and as JSON, and on an exception return the memory copy,
 * then the decoded JSON, before giving up. Only the unfiltered catalog can also be served before
 * the network call, and only while a timestamp guarded by the mutex is under 24 hours old.
 * Non-empty unnotified-badge results are pushed into a shared flow for observers, and a snapshot
 * of whatever is stored can be built without any network call.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.BadgeApi
import com.draroren.librarian.data.remote.dto.BadgeCategoriesResponse
import com.draroren.librarian.data.remote.dto.BadgeProgressResponse
import com.draroren.librarian.data.remote.dto.BadgeResponse
import com.draroren.librarian.data.remote.dto.BadgeStatsResponse
import com.draroren.librarian.data.remote.dto.LeaderboardResponse
import com.draroren.librarian.data.remote.dto.MarkNotifiedRequest
import com.draroren.librarian.data.remote.dto.MarkNotifiedResponse
import com.draroren.librarian.data.remote.dto.UnnotifiedBadgesResponse
import com.draroren.librarian.data.remote.dto.UserBadgesResponse
import com.draroren.librarian.domain.badges.BadgeRepository
import com.draroren.librarian.domain.badges.BadgeSnapshot
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Implementation of BadgeRepository
 * Handles caching, real-time updates, and offline support
 */
class BadgeRepositoryImpl(
    private val badgeApi: BadgeApi,
    private val settingsManager: SettingsManager? = null
) : BadgeRepository {

    /**
     * The same instance encodes and decodes the persisted copies, and ignoring unknown keys lets
     * stored JSON that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Cache management using Mutex for thread safety
    private val mutex = Mutex()
    /**
     * Holds only the unfiltered catalog and is paired with cacheTimestamp for the freshness check.
     */
    private var cachedBadges: BadgeResponse? = null
    private var cachedUserBadges: UserBadgesResponse? = null
    private var cachedBadgeStats: BadgeStatsResponse? = null
    private var cacheTimestamp: Long = 0
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val cacheExpirationTime = 24 * 60 * 60 * 1000L // 24 hours

    // SharedFlow for real-time new badge notifications
    private val _newBadgesFlow = MutableSharedFlow<List<Badge>>()

    /**
     * Example: getBadges(category = "x", useCache = true) skips the cache entirely, and if the API
     * throws it returns the failure with no fallback.
     */
    override suspend fun getBadges(
        category: String?,
        tier: String?,
        earnedOnly: Boolean?,
        useCache: Boolean
    ): Result<BadgeResponse> {
        // Only the unfiltered catalog is cached, read from the cache or used as a fallback.
        val unfiltered = category == null && tier == null && earnedOnly == null
        return try {
            // Check cache first if requested
            if (useCache && unfiltered) {
                // Returns null once the entry is 24 hours old, so the code falls through to a
                // fresh network fetch.
                val cachedBadgesData = getCachedBadges()
                if (cachedBadgesData != null) {
                    return Result.success(cachedBadgesData)
                }
            }

            // Fetch from API
            val response = badgeApi.getBadges(category, tier, earnedOnly)
            
            // Cache the result if no filters applied
            if (unfiltered) {
                cacheBadges(response)
                // persist catalog
                try {
                    // A failure here is swallowed, so a fetch that worked still returns success
                    // even if persisting fails.
                    settingsManager?.saveCachedBadgesCatalogJson(json.encodeToString(response))
                } catch (_: Throwable) {}
            }
            
            Result.success(response)
        } catch (e: Exception) {
            Napier.e("Failed to get badges", e)
            // Fallback to cache when network fails
            val cached = if (!unfiltered) null else cachedBadges ?: (try { settingsManager?.getCachedBadgesCatalogJson()?.let { json.decodeFromString<BadgeResponse>(it) } } catch (_: Throwable) { null })
            if (cached != null) Result.success(cached) else Result.failure(e)
        }
    }

    /**
     * The cache is never read before the fetch, only used after a failure. The stored copy is
     * replaced whatever limit and recentOnly were, so a fallback may return data fetched with
     * other arguments.
     */
    override suspend fun getUserBadges(
        limit: Int?,
        recentOnly: Boolean?
    ): Result<UserBadgesResponse> {
        return try {
            val response = badgeApi.getUserBadges(limit, recentOnly)
            cachedUserBadges = response
            // persist user badges
            try {
                settingsManager?.saveCachedUserBadgesJson(json.encodeToString(response))
            } catch (_: Throwable) {}
            Result.success(response)
        } catch (e: Exception) {
            Napier.e("Failed to get user badges", e)
            val cached = cachedUserBadges ?: (try { settingsManager?.getCachedUserBadgesJson()?.let { json.decodeFromString<UserBadgesResponse>(it) } } catch (_: Throwable) { null })
            if (cached != null) Result.success(cached) else Result.failure(e)
        }
    }

    override suspend fun getBadgeStats(): Result<BadgeStatsResponse> {
        return try {
            val res = badgeApi.getBadgeStats()
            // Unlike getBadges, this API call returns a Result, so there are two failure paths: a
            // failed Result and a thrown exception.
            res.onSuccess {
                cachedBadgeStats = it
                try { settingsManager?.saveCachedBadgeStatsJson(json.encodeToString(it)) } catch (_: Throwable) {}
            }.getOrNull()?.let { return Result.success(it) }
            val cached = cachedBadgeStats ?: (try { settingsManager?.getCachedBadgeStatsJson()?.let { json.decodeFromString<BadgeStatsResponse>(it) } } catch (_: Throwable) { null })
            // With no cached copy, the API's own failed Result is passed back unchanged.
            if (cached != null) Result.success(cached) else res
        } catch (e: Exception) {
            Napier.e("Failed to get badge stats", e)
            val cached = cachedBadgeStats ?: (try { settingsManager?.getCachedBadgeStatsJson()?.let { json.decodeFromString<BadgeStatsResponse>(it) } } catch (_: Throwable) { null })
            if (cached != null) Result.success(cached) else Result.failure(e)
        }
    }

    /**
     * Direct pass-through with no caching or catch, so any exception thrown by the API reaches the
     * caller.
     */
    override suspend fun getBadgesByCategory(): Result<BadgeCategoriesResponse> {
        return badgeApi.getBadgesByCategory()
    }

    override suspend fun getBadgeProgress(
        showEarned: Boolean?,
        category: String?,
        minProgress: Int?
    ): Result<BadgeProgressResponse> {
        return badgeApi.getBadgeProgress(showEarned, category, minProgress)
    }

    /**
     * Fetching does not mark badges as notified; the caller must call markBadgesNotified
     * afterwards, or the same badges return next time.
     */
    override suspend fun getUnnotifiedBadges(): Result<UnnotifiedBadgesResponse> {
        return try {
            val response = badgeApi.getUnnotifiedBadges()
            
            // Emit to flow if we have new badges
            if (response.getOrNull()?.badges?.isNotEmpty() == true) {
                // Because emit suspends until active collectors receive the list, this call can
                // delay the return to the caller.
                _newBadgesFlow.emit(response.getOrNull()!!.badges)
            }
            
            response
        } catch (e: Exception) {
            Napier.e("Failed to get unnotified badges", e)
            Result.failure(e)
        }
    }

    /**
     * Any exception thrown while sending becomes a failure result, and the ids, including an empty
     * list, are sent as given.
     */
    override suspend fun markBadgesNotified(badgeIds: List<Int>): Result<MarkNotifiedResponse> {
        return try {
            badgeApi.markBadgesNotified(MarkNotifiedRequest(badgeIds))
        } catch (e: Exception) {
            Napier.e("Failed to mark badges as notified", e)
            Result.failure(e)
        }
    }

    override suspend fun getBadgeLeaderboard(
        timeframe: String,
        limit: Int
    ): Result<LeaderboardResponse> {
        return badgeApi.getBadgeLeaderboard(timeframe, limit)
    }

    override fun observeNewBadges(): Flow<List<Badge>> {
        return _newBadgesFlow.asSharedFlow()
    }

    /**
     * Only the catalog in memory is reset. User badges, stats and all persisted JSON remain, so
     * the fallbacks and getCachedSnapshot can still return them.
     */
    override suspend fun clearCache() {
        mutex.withLock {
            cachedBadges = null
            cacheTimestamp = 0
        }
    }

    /**
     * The lock is held across the network call, so getCachedBadges and cacheBadges wait until it
     * ends. On failure the error is only logged and the previous cache is kept.
     */
    override suspend fun refreshCache() {
        mutex.withLock {
            try {
                // Refresh the cache by fetching fresh data
                val response = badgeApi.getBadges()
                // The mutex is already held here and is not reentrant
                cachedBadges = response
                cacheTimestamp = PlatformTime.currentTimeMillis()
            } catch (e: Exception) {
                Napier.e("Failed to refresh badge cache", e)
            }
        }
    }

    private suspend fun getCachedBadges(): BadgeResponse? {
        return mutex.withLock {
            // Both conditions must hold: an entry exists and it is younger than 86,400,000 ms.
            if (cachedBadges != null && 
                PlatformTime.currentTimeMillis() - cacheTimestamp < cacheExpirationTime) {
                cachedBadges
            } else {
                null
            }
        }
    }

    /**
     * Stamps the current time so later reads through getCachedBadges measure age from this fetch.
     */
    private suspend fun cacheBadges(response: BadgeResponse) {
        mutex.withLock {
            cachedBadges = response
            cacheTimestamp = PlatformTime.currentTimeMillis()
        }
    }
    /**
     * Never calls the network and ignores expiry, preferring each value held in memory over its
     * decoded JSON. It returns null only when all three are missing; otherwise the snapshot may be
     * partial, with null parts. Decoding runs on the Default dispatcher.
     */
    override suspend fun getCachedSnapshot(): BadgeSnapshot? = withContext(Dispatchers.Default) {
        val persistedCatalog = if (cachedBadges != null) cachedBadges else {
            try {
                settingsManager?.getCachedBadgesCatalogJson()?.let { json.decodeFromString<BadgeResponse>(it) }
            } catch (_: Throwable) { null }
        }
        val persistedUser = if (cachedUserBadges != null) cachedUserBadges else {
            try {
                settingsManager?.getCachedUserBadgesJson()?.let { json.decodeFromString<UserBadgesResponse>(it) }
            } catch (_: Throwable) { null }
        }
        val persistedStats = if (cachedBadgeStats != null) cachedBadgeStats else {
            try {
                settingsManager?.getCachedBadgeStatsJson()?.let { json.decodeFromString<BadgeStatsResponse>(it) }
            } catch (_: Throwable) { null }
        }
        // Example: only stats are stored, so the result is BadgeSnapshot(null, null, stats).
        if (persistedCatalog == null && persistedUser == null && persistedStats == null) null
        else BadgeSnapshot(persistedCatalog, persistedUser, persistedStats)
    }
}
