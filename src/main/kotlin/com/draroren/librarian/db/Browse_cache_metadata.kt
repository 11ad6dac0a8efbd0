package com.draroren.librarian.db

/**
 * Metadata for tracking cache freshness and TTL
 */
data class Browse_cache_metadata(
    val cache_type: String,
    val last_sync_timestamp: Long,
    val expiration_ms: Long,
)
