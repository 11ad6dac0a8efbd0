package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.NetworkStatusManager
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val networkStatusManager: NetworkStatusManager,
    private val syncMutex: Mutex = Mutex()
) : SyncStatusProvider {

    var hasPendingData: Boolean = false

    /**
     * The flow is cold: each collection reads the repository again and emits exactly one set.
     */
    override fun getUnsyncedSessionStartTimes(): Flow<Set<Long>> = flow {
        val failedEvents = eventRepository.getFailedSyncEvents()
        val pendingEvents = eventRepository.getPendingSyncEvents()
        val allUnsynced = failedEvents + pendingEvents
        // Several unsynced session-start events with the same timestamp collapse into one entry.
        val sessionStartTimes = allUnsynced
            .filter { it.eventType == EventType.SESSION_START }
            .map { it.timestampMs }
            .toSet()
        emit(sessionStartTimes)
    }

    /**
     * Failed events are moved back to PENDING_SYNC before the flush. If the device is offline,
     * they stay pending and no sync runs.
     */
    override suspend fun retrySync() {
        val failedEvents = eventRepository.getFailedSyncEvents()
        failedEvents.forEach { event ->
            eventRepository.updateSyncStatus(event.id, SyncStatus.PENDING_SYNC)
        }
        if (failedEvents.isNotEmpty()) {
            hasPendingData = true
        }
        flushPendingEvents()
    }

    suspend fun flushPendingEvents() {
        if (!networkStatusManager.isConnected) return
        try {
            performFullSync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to flush pending events", e, tag = "EventSyncManager")
        }
    }

    suspend fun lifecycleFlush() {
        if (!hasPendingData) return
        if (!networkStatusManager.isConnected) return
        // Skip when another sync already holds the lock.
        if (syncMutex.isLocked) return
        syncMutex.withLock {
            try {
                // Without a sync target, this leaves the lock block early and pushes nothing.
                val target = serverSyncTarget() ?: return@withLock
                val syncCursor = getEventSyncCursor(target.backendId)
                pushPendingEvents(
                    syncCursor = syncCursor,
                    apiBaseUrlOverride = target.apiBaseUrlOverride,
                    authTokenOverride = target.authTokenOverride,
                )
                Napier.d("Lifecycle flush complete", tag = "EventSyncManager")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Lifecycle flush failed", e, tag = "EventSyncManager")
            }
        }
    }
}
