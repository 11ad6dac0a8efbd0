package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent

/**
 * Abstraction for lightweight sync destinations.
 * Each provider handles pushing events and pulling remote events independently.
 */
interface SyncProvider {
    val id: String
    val displayName: String
    val isConfigured: Boolean

    /** Push events to the remote destination. */
    suspend fun push(events: List<ListeningEvent>, bookStats: List<BookStats> = emptyList()): LightweightSyncResult

    /** Pull remote events newer than [sinceMs]. */
    suspend fun pull(sinceMs: Long = 0): LightweightSyncPullResult
}
