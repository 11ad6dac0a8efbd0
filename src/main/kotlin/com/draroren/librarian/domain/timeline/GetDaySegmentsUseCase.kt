@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.timeline

import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.ListeningSegment
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.PlatformTime
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

class GetDaySegmentsUseCase(
    private val eventRepository: EventRepository,
) {
    /**
     * Returns the list of [ListeningSegment]s for the given calendar [date]
     * in [timezone]. Handles cross-midnight sessions and orphaned events.
     *
     * @param nowMs Current time, used for bounding open sessions
     *              belonging to the current day rather than running to end-of-day.
     */

    suspend operator fun invoke(
        date: LocalDate,
        timezone: TimeZone,
        nowMs: Long = PlatformTime.currentTimeMillis(),
    ): List<ListeningSegment> {
        // The day's bounds come from the time zone's midnights, so DST days span 23 or 25 hours
        // instead of a fixed 24.
        val dayStartMs = date.atStartOfDayIn(timezone).toEpochMilliseconds()
        val dayEndMs = date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timezone).toEpochMilliseconds()

        // Fetch events that start within this day
        val dayEvents = eventRepository.getEventsInRange(dayStartMs, dayEndMs)

        // Fetch the most recent open event before midnight (for cross-midnight sessions)
        val crossMidnightEvent = eventRepository.getLastOpenPlaybackEventBefore(dayStartMs)

        // Build the full list, dedup by ID
        return buildList {
            // An open event from before midnight is added first, so a session crossing midnight is
            // counted from 00:00.
            crossMidnightEvent?.let { add(it) }
            addAll(dayEvents)
        }
            .distinctBy { it.id }
            .sortedBy { it.timestampMs }
            // Process per-deviceId (preserves per-device open-session tracking)
            .groupBy { it.deviceId }
            .flatMap { (_, events) -> buildSegmentsForDevice(events, dayStartMs, dayEndMs, nowMs) }
            .sortedBy { it.startMs }
    }

    /**
     * Expects one device's events sorted by time. Tracks at most one open session at a time.
     */
    private fun buildSegmentsForDevice(
        events: List<ListeningEvent>,
        dayStartMs: Long,
        dayEndMs: Long,
        nowMs: Long,
    ): List<ListeningSegment> {
        val segments = mutableListOf<ListeningSegment>()
        var openEvent: ListeningEvent? = null

        for (event in events) {
            when {
                event.eventType in OPEN_EVENT_TYPES -> {
                    // A second open event with no close in between ends the earlier session at the
                    // new event's time and marks it orphaned.
                    if (openEvent != null) {
                        // Orphaned open — close at current event's timestamp
                        val seg = makeSegment(openEvent!!, event, dayStartMs, isOrphaned = true)
                        if (seg != null) segments.add(seg)
                    }
                    openEvent = event
                }
                // Chapter change: close current segment at chapter boundary, open new one
                event.eventType == EventType.CHAPTER_CHANGE -> {
                    // A chapter change with no open session is ignored. Otherwise it splits the
                    // session, and the next part starts at the boundary with the new chapter's
                    // metadata.
                    val open = openEvent
                    if (open != null) {
                        val seg = makeSegment(open, event, dayStartMs, isOrphaned = false)
                        if (seg != null) segments.add(seg)
                        // openEvent carries forward to resume after chapter change
                        openEvent = event.copy(eventType = EventType.PLAY_RESUME)
                    }
                }
                // A close event with no open session is dropped.
                event.eventType in CLOSE_EVENT_TYPES -> {
                    if (openEvent != null) {
                        val seg = makeSegment(openEvent!!, event, dayStartMs, isOrphaned = false)
                        if (seg != null) segments.add(seg)
                        openEvent = null
                    }
                }
            }
        }

        // Handle unclosed open event: bound to min(nowMs, dayEndMs) so that today's
        // in-progress sessions show elapsed time rather than running to end-of-day.
        if (openEvent != null) {
            // Past days end at the next midnight and today ends at now. For a future date the end
            // falls before the start, and makeSegment returns null.
            val effectiveEnd = minOf(nowMs, dayEndMs)
            // The synthetic close copies the open event, so endPositionMs equals startPositionMs.
            val syntheticClose = openEvent!!.copy(timestampMs = effectiveEnd)
            val seg = makeSegment(openEvent!!, syntheticClose, dayStartMs, isOrphaned = true)
            if (seg != null) segments.add(seg)
        }

        // Filter out segments shorter than MIN_SEGMENT_DURATION_MS
        return segments.filter { it.durationMs >= MIN_SEGMENT_DURATION_MS }
    }

    private fun makeSegment(
        open: ListeningEvent,
        close: ListeningEvent,
        dayStartMs: Long,
        isOrphaned: Boolean,
    ): ListeningSegment? {
        // Clamp segment start to dayStartMs for cross-midnight sessions
        val clampedStart = maxOf(open.timestampMs, dayStartMs)
        // Only the start is clamped. For example, an open at 23:40 and a close at 00:20 give
        // 00:00–00:20, which is 20 minutes.
        val clampedEnd = close.timestampMs // no clamping at end

        // A zero or negative span yields no segment.
        if (clampedEnd <= clampedStart) return null

        return ListeningSegment(
            bookId = open.bookId,
            bookTitle = open.metadata.fallbackTitle ?: "Book ${open.bookId}",
            startMs = clampedStart,
            endMs = clampedEnd,
            startPositionMs = open.positionMs,
            endPositionMs = close.positionMs,
            chapterName = open.metadata.chapterName,
            chapterIndex = open.metadata.chapterIndex,
            playbackSpeed = open.metadata.playbackSpeed ?: 1.0f,
            deviceId = open.deviceId,
            isOrphaned = isOrphaned,
        )
    }
}

/**
 * CHAPTER_CHANGE is in neither set. It is handled separately as a split.
 */
internal val OPEN_EVENT_TYPES = setOf(EventType.PLAY_START, EventType.PLAY_RESUME, EventType.SESSION_START)

internal val CLOSE_EVENT_TYPES = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP, EventType.SESSION_END)

// Filter out segments shorter than 5 s
internal const val MIN_SEGMENT_DURATION_MS = 5_000L
