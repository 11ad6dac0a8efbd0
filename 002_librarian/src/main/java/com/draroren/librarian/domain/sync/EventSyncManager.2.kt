package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.NetworkStatusManager
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val eventJsonManager: EventJsonManager,
    private val networkStatusManager: NetworkStatusManager,
    private val scope: CoroutineScope,
    private val isPlaybackActive: MutableStateFlow<Boolean> = MutableStateFlow(false)
) : SyncStatusProvider {
    
    private var periodicSyncJob: Job? = null
    private var networkStatusJob: Job? = null
    private var isStarted = false

    // Set when events are waiting to be synced.
    var hasPendingData = false

    // Consecutive sync failure counter, used to compute the periodic sync backoff.
    // Backoff: min(30s * 2^n, 5min), with n capped at 4.
    var consecutiveFailures = 0

    // Timestamp of the last fully completed performFullSync().
    // Used to suppress the startup sync if another full sync has already run.
    private var lastFullSyncAtMs: Long = 0L
    
    
    // ── Lifecycle ──────────────────────────────────────────────────

    fun start() {
        // Repeated start() calls return here, so the jobs and collectors are never launched twice.
        if (isStarted) return
        isStarted = true
        
        eventJsonManager.start()

        // Close sessions left open by an earlier run.
        scope.launch {
            try {
                OrphanedSessionDetector(eventRepository).closeOrphanedSessions(
                    com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is itself an Exception, so it is rethrown first to keep
                // the generic catch below from swallowing scope cancellation.
                throw e
            } catch (e: Exception) {
                Napier.e("Startup closeOrphanedSessions failed", e, "EventSyncManager")
            }
        }

        // Restore pending events, then sync contributions in the same coroutine.
        scope.launch {
            try {
            val pending = eventRepository.getPendingSyncEvents()
            val failed = eventRepository.getFailedSyncEvents()
            if (pending.isNotEmpty() || failed.isNotEmpty()) {
                // Reset FAILED events back to PENDING_SYNC so they are retried
                failed.forEach { eventRepository.updateSyncStatus(it.id, SyncStatus.PENDING_SYNC) }
                hasPendingData = true
                Napier.i("Restored ${pending.size} pending + ${failed.size} failed events from DB", tag = "EventSyncManager")
            }
            if (networkStatusManager.isConnected() && hasPendingData) {
                // Capture timestamp so the guard below can detect a full sync
                // that completed while we were delaying.
                val startupSyncScheduledAtMs =
                    com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                delay(5000L)
                // If performFullSync() completed during our delay, skip the startup sync.
                if (lastFullSyncAtMs >= startupSyncScheduledAtMs) {
                    Napier.d("Skipping startup sync - a full sync already completed since start()", tag = "EventSyncManager")
                } else {
                    performFullSync()
                }
            }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Startup pending-event restore failed", e, "EventSyncManager")
            }
            // Always sync contributions on startup if connected (regardless of pending count)
            if (networkStatusManager.isConnected()) {
                syncContributionsIfNeeded()
            }
        }

        // Reconcile local progress from stored events
        scope.launch {
            try {
                reconcileProgressFromEvents()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("reconcileProgressFromEvents failed", e, "EventSyncManager")
            }
        }

        // Migrate per-backend sync cursors; failures are logged, cancellation is rethrown.
        scope.launch {
            try {
                migratePerBackendCursors()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("migratePerBackendCursors failed", e, "EventSyncManager")
            }
        }

        // Start periodic sync loop with exponential backoff on consecutive failures.
        // Base interval: 30 s. Backoff: min(30s * 2^n, 5min) where n = consecutiveFailures.
        periodicSyncJob = scope.launch {
            // isStarted is only checked after each delay, so the loop notices a change no sooner
            // than the end of the current wait.
            while (isStarted) {
                // With n capped at 4 the backoff runs 60 s, 120 s, 240 s, then 300 s for every n
                // of 4 or more, because 30 s × 16 = 480 s is clamped to 300 s.
                val backoffMs = if (consecutiveFailures > 0) {
                    val shift = consecutiveFailures.coerceAtMost(4) // cap shift to avoid Long overflow
                    (30000L * (1L shl shift))
                        .coerceAtMost(300000L)
                } else {
                    30000L
                }
                // The delay comes before the first check, so the first periodic sync happens at
                // least 30 s after start().
                delay(backoffMs)
                val shouldSync = networkStatusManager.isConnected() &&
                    shouldRunPeriodicSync(isPlaybackActive.value)
                if (shouldSync) {
                    try {
                        performFullSync()
                    } catch (e: Exception) {
                        // The periodic loop keeps running after a failed sync.
                    }
                }
            }
        }
        
        // Observe network status changes
        networkStatusJob = scope.launch {
            networkStatusManager.networkStatus.collect(NetworkStatusCollector(this@EventSyncManager))
        }
        
        Napier.d("EventSyncManager started", tag = "EventSyncManager")
    }

}
