package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

class EventSyncManager internal constructor(
    private val api: LibrarianApi,
    private val authManager: AuthManager,
    private val eventRepository: EventRepository,
    private val pendingContributionsManager: PendingContributionsManager? = null,
) : SyncStatusProvider {

    private var lastEventRetentionAtMs: Long = 0L

    private suspend fun pruneOldSyncedEventsIfDue() {
        val now = PlatformTime.currentTimeMillis()
        if (now - lastEventRetentionAtMs < ONE_DAY_MS) return
        // The stamp is set before deleting, so a failed pass is not retried until a day later; the
        // first call always runs because the stamp starts at 0.
        lastEventRetentionAtMs = now

        try {
            eventRepository.deleteSyncedEventsOlderThan(now - EVENT_RETENTION_MS)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Napier.w("Event retention pass failed", e, tag = "EventSyncManager")
        }
    }

    suspend fun syncContributionsIfNeeded() {
        val manager = pendingContributionsManager ?: return
        if (!manager.hasServerSyncWork()) return
        // Uploads run before the status refresh.
        manager.syncPendingUploads()
        manager.syncContributionStatuses()
    }

    private companion object {
        /**
         * 86,400,000 ms.
         */
        const val ONE_DAY_MS = 24L * 60 * 60 * 1000
        /** 400 days. */
        const val EVENT_RETENTION_MS = 400L * ONE_DAY_MS
    }
}
