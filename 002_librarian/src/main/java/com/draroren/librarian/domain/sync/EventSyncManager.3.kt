package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.NetworkStatusManager
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val eventJsonManager: EventJsonManager,
    private val settingsManager: SettingsManager,
    private val networkStatusManager: NetworkStatusManager,
    private val scope: CoroutineScope
) : SyncStatusProvider {

    companion object {
        /**
         * Event types that trigger an immediate flush.
         */
        private val IMMEDIATE_FLUSH_TYPES = setOf(
            EventType.BOOK_FINISHED
        )

        /**
         * Event types that trigger a debounced flush (collapses rapid seeks).
         */
        private val DEBOUNCED_FLUSH_TYPES = setOf(
            EventType.CHAPTER_SKIPPED
        )
    }

    private var isStarted = false
    private var periodicSyncJob: Job? = null
    private var networkStatusJob: Job? = null

    internal var hasPendingData = false
    private val isPlaybackActive = MutableStateFlow(false)
    private var flushDebounceJob: Job? = null

    private var needsFullRepull = false

    /** Stops all sync operations. */
    fun stop() {
        isStarted = false
        periodicSyncJob?.cancel()
        // The jobs are cleared so that a debounced flush can be scheduled again.
        periodicSyncJob = null
        networkStatusJob?.cancel()
        networkStatusJob = null
        flushDebounceJob?.cancel()
        flushDebounceJob = null
        eventJsonManager.stop()
        Napier.d("EventSyncManager stopped", tag = "EventSyncManager")
    }

    /**
     * Update playback state. When playback starts, periodic sync will be skipped.
     */
    fun setPlaybackActive(active: Boolean) {
        isPlaybackActive.value = active
    }

    /**
     * Records app_opened and flushes; **does not pull**.
     */
    suspend fun syncOnAppOpened(platform: String) {
        queueAppOpen(platform)
        flushPendingEvents()
    }

    /** **Pull only**; no event push. Delegates to [foregroundPull]. */
    suspend fun syncOnPlayerOpened() {
        foregroundPull()
    }

    /**
     * Schedules a debounced flush that fires after 10 seconds. While a
     * scheduled flush is still pending, further calls are ignored.
     */
    private fun scheduleDebouncedFlush() {
        // The first call starts the 10-second window and later calls are dropped, so the flush
        // fires 10 s after the first event, not the last. Skips at 0, 3 and 8 s give one flush at
        // 10 s.
        if (flushDebounceJob?.isActive == true) return
        flushDebounceJob = scope.launch {
            delay(10_000L)
            try {
                flushPendingEvents()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Debounced flush failed", e, "EventSyncManager")
            }
        }
    }

    /**
     * Resets the event sync cursor to 0, forcing a full pull on the next sync.
     *
     * If the network is connected, immediately performs a full sync.
     */
    fun forceFullRepull() {
        // The flag is set before the launched work runs, so it is visible before the cursor reset
        // finishes.
        needsFullRepull = true
        scope.launch {
            settingsManager.updateLastEventSyncTimestamp(0L)
            Napier.w(
                "Force full re-pull requested: cursor reset to 0",
                tag = "EventSyncManager"
            )
            // When offline, the cursor stays at 0 and the full pull waits for a later sync.
            if (networkStatusManager.isConnected()) {
                performFullSync()
            }
        }
    }

        /**
     * Queues a single event. If the event type is in [DEBOUNCED_FLUSH_TYPES],
     * schedules a debounced flush; if it is in [IMMEDIATE_FLUSH_TYPES],
     * flushes pending events immediately.
     */
    suspend fun queueEvent(event: ListeningEvent) {
        try {
            eventRepository.insertEvent(event)
            eventJsonManager.queueEventWrite(event)
            // This is set only after both writes succeed. A failure in either write is logged and
            // not passed to the caller.
            hasPendingData = true

            Napier.d(
                "Queued event: ${event.eventType} for book ${event.bookId}",
                tag = "EventSyncManager"
            )

            if (event.eventType in DEBOUNCED_FLUSH_TYPES) {
                scheduleDebouncedFlush()
            } else if (event.eventType in IMMEDIATE_FLUSH_TYPES) {
                scope.launch { flushPendingEvents() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to queue event", e, "EventSyncManager")
        }
    }

        /**
     * Queues multiple events in batch. Triggers immediate or debounced
     * flush based on event types:
     * - Immediate types: flush right away
     * - Debounced types: schedule debounced flush
     */
    suspend fun queueEvents(events: List<ListeningEvent>) {
        try {
            eventRepository.insertEvents(events)
            eventJsonManager.queueEventsWrite(events)
            hasPendingData = true

            Napier.d("Queued ${events.size} events", tag = "EventSyncManager")

            // An immediate type wins over a debounced one in the same batch. A debounced flush
            // that is already scheduled stays scheduled.
            val hasImmediateOnly = events.any { e ->
                e.eventType in IMMEDIATE_FLUSH_TYPES
                    && e.eventType !in DEBOUNCED_FLUSH_TYPES
            }
            val hasDebounced = events.any { it.eventType in DEBOUNCED_FLUSH_TYPES }

            // A batch with no matching types is stored without any flush. An empty list still sets
            // hasPendingData.
            if (hasImmediateOnly) {
                scope.launch { flushPendingEvents() }
            } else if (hasDebounced) {
                scheduleDebouncedFlush()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to queue events", e, "EventSyncManager")
        }
    }

}
