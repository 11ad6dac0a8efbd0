package com.draroren.librarian.util

/**
 * Utility class for making cache-first decisions based on network status
 */
object CacheManager {

    /**
     * Decides whether to use cached data based on network status
     */
    fun shouldUseCachedData(
        networkStatus: NetworkStatus,
        cacheTimestamp: Long?,
        maxCacheAge: Long = 24 * 60 * 60 * 1000L // 24 hours in milliseconds
    ): Boolean {
        // A null timestamp returns false in every state. A non-null timestamp of any age counts as
        // available offline.
        return when (networkStatus) {
            NetworkStatus.CONNECTED -> false // Always try network when connected
            NetworkStatus.DISCONNECTED -> cacheTimestamp != null // Use cache if available when offline
            NetworkStatus.UNKNOWN -> cacheTimestamp != null // Default to cache when network status is unknown
        }
    }

    /**
     * Gets the appropriate cache strategy based on network status
     */
    fun getCacheStrategy(
        networkStatus: NetworkStatus
    ): CacheStrategy {
        // UNKNOWN still allows a network fallback, unlike DISCONNECTED.
        return when (networkStatus) {
            NetworkStatus.DISCONNECTED -> CacheStrategy.CACHE_ONLY
            NetworkStatus.CONNECTED -> CacheStrategy.NETWORK_FIRST
            NetworkStatus.UNKNOWN -> CacheStrategy.CACHE_FIRST // Conservative approach when network status is unknown
        }
    }
}
