package com.draroren.librarian.util

/**
 * getCacheStrategy returns every value here except NETWORK_ONLY.
 */
enum class CacheStrategy {
    NETWORK_FIRST, // Try network first, fallback to cache
    CACHE_FIRST,   // Try cache first, fallback to network
    CACHE_ONLY,    // Only use cache, don't try network
    NETWORK_ONLY   // Only use network, don't use cache
}
