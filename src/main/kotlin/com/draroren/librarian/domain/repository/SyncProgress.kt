package com.draroren.librarian.domain.repository

/**
 * Immutable snapshot of sync progress.
 */
data class SyncProgress(
    val current: Int = 0,
    val total: Int = 0,
    val isComplete: Boolean = false,
    val startTimeMs: Long = 0L,
)
