/*
 * Counts of history events by sync status; every count defaults to zero and isLoaded to false.
 */
package com.draroren.librarian.domain.settings

data class HistoryDiagnostics(
    val totalEvents: Long = 0L,
    val syncedCount: Long = 0L,
    val pendingCount: Long = 0L,
    val failedCount: Long = 0L,
    val localOrphanedCount: Long = 0L,
    val isLoaded: Boolean = false
)
