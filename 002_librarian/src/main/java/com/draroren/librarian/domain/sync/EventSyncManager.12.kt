package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val bookApi: BookApi,
    private val deviceIdProvider: DeviceIdProvider
) : SyncStatusProvider {
    var hasPendingData: Boolean = false

    // Pushes one batch of pending listening events, repairing events that lack a device id
    // or timezone first, then marks them synced and handles remote events and badges.
    private suspend fun pushPendingEventsBatch(
        syncCursor: Long,
        apiBaseUrlOverride: String?,
        authTokenOverride: String?
    ): Int {
        // Zero returned means nothing was pending.
        val pending = eventRepository.getPendingSyncEventsWithLimit(100)
        if (pending.isEmpty()) {
            hasPendingData = false
            return 0
        }

        val repaired = pending.map { event ->
            if (event.deviceId.isNotBlank() && event.timezone.isNotBlank()) {
                event
            } else {
                event.copy(
                    deviceId = if (event.deviceId.isBlank()) deviceIdProvider.getDeviceId() else event.deviceId,
                    timezone = if (event.timezone.isBlank()) PlatformTime.getCurrentTimezone() else event.timezone
                )
            }
        }
        // Events that were replaced by a repaired copy
        val repairedEvents = repaired.filterIndexed { index, event ->
            event !== pending[index]
        }
        if (repairedEvents.isNotEmpty()) {
            // The repaired copies are stored before the push, so the repair is kept even if the
            // push fails.
            eventRepository.insertEvents(repairedEvents)
            Napier.w("Repaired ${repairedEvents.size} events with missing deviceId/timezone", tag = "EventSyncManager")
        }

        val dtos = repaired.map { it.toDto() }
        Napier.i("Pushing ${dtos.size} events, syncCursor=$syncCursor", tag = "EventSyncManager")
        val request = SyncEventsRequest(events = dtos, syncCursor = syncCursor)
        val result = bookApi.syncEvents(request, apiBaseUrlOverride, authTokenOverride)

        if (result.isFailure) {
            Napier.e("Push failed: ${result.exceptionOrNull()?.message}", tag = "EventSyncManager", throwable = result.exceptionOrNull())
            // Throwing leaves the batch unsynced, so the same events are picked up again next
            // time.
            throw result.exceptionOrNull() ?: Exception("Sync failed")
        }

        val response = result.getOrThrow()
        Napier.i("Push response: received=${response.received}, remoteEvents=${response.remoteEvents.size}", tag = "EventSyncManager")
        // Ids come from the original batch, which the repaired copies share since copy() keeps id;
        // marking runs only after a successful push.
        val eventIds = pending.map { it.id }
        val syncedAt = PlatformTime.currentTimeMillis()
        eventRepository.markEventsAsSynced(eventIds, syncedAt)
        // This is rechecked rather than cleared because more than 100 events may have been
        // pending.
        hasPendingData = hasPendingEvents()

        val ingested = ingestRemoteEvents(response.remoteEvents)
        if (ingested > 0) {
            Napier.i("Ingested $ingested remote events from push response", tag = "EventSyncManager")
        }

        notifyBadges(response.badgesEarned)
        return pending.size
    }

}
