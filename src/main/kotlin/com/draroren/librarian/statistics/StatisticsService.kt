/*
 * Contract for reporting listening sessions; implementations must also satisfy SyncStatusProvider.
 */
package com.draroren.librarian.statistics

import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.repository.SyncStatusProvider

/**
 * Interface for reporting listening sessions.
 */
interface StatisticsService : SyncStatusProvider {
    /**
     * Suspending, so callers must invoke it from a coroutine or another suspend function.
     */
    suspend fun reportSession(session: ListeningSession)
}
