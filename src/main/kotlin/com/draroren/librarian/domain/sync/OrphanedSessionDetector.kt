/*
 * Writes a synthetic SESSION_END for each SESSION_START that has no end from the same device. One
 * range query loads events from the earliest start to four hours past the latest, grouped by book.
 * A session runs until the next start on the same book and device, or until its window ends,
 * whichever comes first. Each synthetic end is marked pending sync and passed to onInsert.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import io.github.aakira.napier.Napier
import kotlin.ranges.coerceAtLeast
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Longest a session may run, and how far past each start the code looks for its end.
 */
private const val MAX_SESSION_WINDOW_MS = 14_400_000L // 4 hours

class OrphanedSessionDetector(
    private val eventRepository: EventRepository,
    private val onInsert: suspend (ListeningEvent) -> Unit = { eventRepository.insertEvent(it) },
) {
    @OptIn(ExperimentalUuidApi::class)
    suspend fun closeOrphanedSessions(nowMs: Long) {
        val starts = eventRepository.getEventsByType(EventType.SESSION_START)
        if (starts.isEmpty()) return

        val earliestStart = starts.minOf { it.timestampMs }
        val latestEnd = starts.maxOf { it.timestampMs } + MAX_SESSION_WINDOW_MS
        // One query covers every start's window, so each pass of the loop only filters in memory.
        val allEvents = eventRepository.getEventsInRange(earliestStart, latestEnd).groupBy { it.bookId }

        var closedCount = 0
        for (start in starts) {
            val windowEnd = start.timestampMs + MAX_SESSION_WINDOW_MS
            // A later start on the same book and device begins a new session, so this one stops there.
            val nextStartMs = starts
                .filter { it.bookId == start.bookId && it.deviceId == start.deviceId && it.timestampMs > start.timestampMs }
                .minOfOrNull { it.timestampMs } ?: Long.MAX_VALUE

            // This keeps events strictly after the start, up to and including the window end, and
            // before the next start. Events from all devices are kept here and filtered by device
            // below.
            val sessionEvents = (allEvents[start.bookId] ?: emptyList())
                .filter { it.timestampMs > start.timestampMs && it.timestampMs <= windowEnd && it.timestampMs < nextStartMs }
                .sortedBy { it.timestampMs }

            val hasSessionEnd = sessionEvents.any { it.eventType == EventType.SESSION_END && it.deviceId == start.deviceId }
            if (hasSessionEnd) continue

            val lastPosition = sessionEvents.filter { it.deviceId == start.deviceId }
                .lastOrNull { it.eventType in POSITION_EVENT_TYPES }

            // With no position event, the end falls at the window edge and is then capped at
            // nowMs. For example, a start at 0 checked at now 3,600,000 ends at 3,600,000, with
            // that duration and the start's position.
            val endTimestamp = lastPosition?.timestampMs ?: windowEnd
            val endTs = minOf(endTimestamp, windowEnd, nowMs)
            val endPosition = lastPosition?.positionMs ?: start.positionMs

            val syntheticEnd = ListeningEvent(
                id = Uuid.random().toString(),
                bookId = start.bookId,
                eventType = EventType.SESSION_END,
                timestampMs = endTs,
                positionMs = endPosition,
                metadata = EventMetadata.EMPTY.copy(listeningDurationMs = (endTs - start.timestampMs).coerceAtLeast(0L)),
                deviceId = start.deviceId,
                timezone = start.timezone,
                syncStatus = SyncStatus.PENDING_SYNC,
                createdAt = nowMs,
            )

            // By default this inserts through the repository; a different function can be passed
            // to the constructor.
            onInsert(syntheticEnd)
            closedCount++
        }

        if (closedCount > 0) {
            Napier.i("Closed $closedCount orphaned sessions", tag = "OrphanedSessionDetector")
        }
    }

    private companion object {
        val POSITION_EVENT_TYPES = setOf(
            EventType.PLAY_PAUSE,
            EventType.PLAY_STOP,
            EventType.PLAY_START,
            EventType.PLAY_RESUME,
            EventType.CHAPTER_CHANGE,
            EventType.SEEK,
        )
    }
}
