package com.draroren.librarian.domain.repository

/**
 * Statistics about events in the database
 */
data class EventStats(
    val totalEvents: Long,
    val booksWithEvents: Long,
    val uniqueDevices: Long,
    val earliestEventMs: Long?,
    val latestEventMs: Long?,
    val syncedCount: Long,
    val pendingCount: Long,
    val failedCount: Long,
    val migratedCount: Long
)
