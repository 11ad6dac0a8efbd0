package com.draroren.librarian.domain.sync

/**
 * Aggregate push outcome: how many items were pushed, how many failed,
 * and an optional error message.
 */
data class LightweightSyncResult(
    val pushed: Int,
    val failed: Int,
    val error: String? = null,
)
