/*
 * Carries the events and book stats from a lightweight sync pull, plus the newest remote file
 * timestamp and an optional error.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent

data class LightweightSyncPullResult(
    val events: List<ListeningEvent> = emptyList(),
    val bookStats: List<BookStats> = emptyList(),
    /** Latest remote file timestamp seen (epoch ms). */
    val maxFileTimestampMs: Long = 0L,
    val error: String? = null,
)
