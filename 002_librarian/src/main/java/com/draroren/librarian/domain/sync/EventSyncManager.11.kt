package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.NetworkStatusManager
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val networkStatusManager: NetworkStatusManager,
    private val syncMutex: Mutex
) : SyncStatusProvider {
    companion object {
        private const val TAG = "EventSyncManager"
        private const val MAX_BATCHES_PER_SYNC = 10 // Prevent infinite loop
    }

    /** When set, the next foreground pull resets the cursor to 0 and pulls all events again. */
    private var needsFullRepull = false

    /**
     * Performs a pull-only sync (no push) of remote events.
     *
     * Does nothing when offline or when there is no server sync target. Runs under
     * [syncMutex] to avoid concurrent syncs; failures other than cancellation are logged.
     */
    suspend fun foregroundPull() {
        // Checked before taking the mutex, so offline calls never wait on another sync.
        if (!networkStatusManager.isConnected()) {
            return
        }
        syncMutex.withLock {
            try {
                val target = serverSyncTarget() ?: return@withLock
                val syncBackendId = target.backendId
                var syncCursor = getEventSyncCursor(syncBackendId)

                // If flag is set from a previous sync, reset cursor to 0 for full re-pull
                if (needsFullRepull) {
                    Napier.w(
                        message = "Foreground pull: full re-pull, resetting cursor from $syncCursor to 0",
                        tag = TAG
                    )
                    syncCursor = 0L
                    needsFullRepull = false
                    // The stored cursor is reset before pulling, so if the pull then fails, the
                    // next pull still starts from 0 even though the flag is already cleared.
                    updateEventSyncCursor(syncBackendId, 0L)
                }

                val totalPulled = pullRemoteEvents(
                    syncBackendId = syncBackendId,
                    syncCursor = syncCursor,
                    apiBaseUrlOverride = target.apiBaseUrlOverride,
                    authTokenOverride = target.authTokenOverride
                )

                if (totalPulled > 0) {
                    Napier.i(
                        message = "Foreground pull: ingested $totalPulled events",
                        tag = TAG
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; the general catch
                // below would otherwise log it as a failed pull.
                throw e
            } catch (e: Exception) {
                Napier.e("Foreground pull failed", e, tag = TAG)
            }
        }
    }

    private suspend fun hasPendingEvents(): Boolean {
        // A limit of 1 is enough to check whether anything is pending.
        val pending = eventRepository.getPendingSyncEventsWithLimit(1)
        return pending.isNotEmpty()
    }

    private suspend fun pushPendingEvents(
        syncCursor: Long,
        apiBaseUrlOverride: String? = null, authTokenOverride: String? = null
    ): Int {
        var totalPushed = 0
        var batches = 0

        while (batches < MAX_BATCHES_PER_SYNC) {
            val pushed = pushPendingEventsBatch(syncCursor, apiBaseUrlOverride, authTokenOverride)
            totalPushed += pushed

            // A batch of fewer than 100 ends the loop. With the 10-batch cap, one call pushes at
            // most 1000 events, e.g. 10 full batches.
            if (pushed < 100) {
                // Less than full batch, we're done
                break
            }
            batches++
        }

        return totalPushed
    }
}
