@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.stats

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.repository.EventRepository
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.min
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Calculates detailed listening session data from events
 *
 * Handles:
 * - Fallback session timing estimation
 * - Overlapping session deduplication
 * - Cross-source activity merging (local events + synced sessions)
 */

private const val FALLBACK_SESSION_DURATION_MS = 60 * 1000L // 1 minute

// Slack (in listened-ms) allowed on top of the observed playback position delta when
// capping reported content time.
private const val POSITION_ADVANCE_SLACK_MS = 60 * 1000L

// Overlap fraction of the shorter session's wall-clock span from which two sessions for the
// same book are treated as duplicate reports of the same listening, so the server-synced
// session wins and the local one is dropped.
private const val DUPLICATE_OVERLAP_RATIO = 0.5

/**
 * A PLAY_PAUSE/PLAY_STOP this close to a SESSION_END for the same book and device is dropped.
 * Otherwise each of them would become its own session.
 */
private const val SHADOWED_END_WINDOW_MS = 5 * 1000L // 5 seconds

/**
 * Calculate listening sessions from events.
 *
 * @param cutoffMs Only events since this timestamp are used; a value <= 0 uses all
 *   session-related events.
 * @param includeFallbackPairing When `true` (default), pairs a terminal event with its nearest
 *   preceding `SESSION_START` when there is no usable `sessionDurationMs`/`adjustedDurationMs`,
 *   falling back to a nominal 1-minute estimate for a `SESSION_END` that can't be paired.
 *
 *   Start/end pairs more than 12 hours apart are not counted as one session.
 */
suspend fun getSessionsFromEvents(
    eventRepository: EventRepository,
    cutoffMs: Long,
    includeFallbackPairing: Boolean = true
): List<ListeningSession> {
        // Any failure is logged and yields an empty list, the same result as having no sessions.
        return try {
            // Fetch only the terminal/pause events that can become sessions, plus the
            // SESSION_START events needed to pair with them.
            val sessionTypes = setOf(
                EventType.SESSION_START, EventType.SESSION_END,
                EventType.PLAY_STOP, EventType.PLAY_PAUSE
            )

            val recent: List<ListeningEvent> = if (cutoffMs <= 0L) {
                // No cutoff: fetch each type globally, with no timestamp filter.
                sessionTypes.flatMap { eventRepository.getEventsByType(it) }
            } else {
                eventRepository.getEventsSince(cutoffMs).filter { it.eventType in sessionTypes }
            }

            // Drop duplicate events (same book, device, type and timestamp).
            val deduplicated: List<ListeningEvent> = recent.distinctBy { "${it.bookId}|${it.deviceId}|${it.eventType}|${it.timestampMs}" }
            if (deduplicated.isEmpty()) return emptyList()

            // Built from the events before deduplication. It is only used to find a non-blank
            // title or author among any of the book's events, SESSION_START included.
            val bookMetadata: Map<Int, List<ListeningEvent>> = recent.groupBy { it.bookId }
            val allStartEvents = deduplicated.filter { it.eventType == EventType.SESSION_START }
            val allAuthoritativeEvents = withoutShadowedPlayEnds(deduplicated.filter {
                it.eventType == EventType.SESSION_END ||
                it.eventType == EventType.PLAY_STOP ||
                it.eventType == EventType.PLAY_PAUSE
            })

            val allEndEvents = allAuthoritativeEvents
                .sortedBy { it.timestampMs }

            // SESSION_START events by book and device, sorted by timestamp.
            val startEventsCache = allStartEvents
                .sortedBy { it.timestampMs }
                .groupBy { "${it.bookId}_${it.deviceId}" }
                .mapValues { it.value.toMutableList() }

            allEndEvents.mapNotNull { event ->
                val playbackSpeed = event.metadata.playbackSpeed ?: 1.0f
                // The reported content time is capped by how far the playback position advanced
                // since the paired start, then converted to wall-clock time.
                val playedContentMs = capContentByPositionAdvance(
                    event.metadata.sessionDurationMs,
                    event.positionMs,
                    event.timestampMs,
                    startEventsCache["${event.bookId}_${event.deviceId}"]
                )
                var durationMs = plausibleWallClockDurationMs(
                    event.metadata.adjustedDurationMs,
                    playedContentMs,
                    playbackSpeed
                )
                var usedFallback = false
                // A reported duration of 0 is treated the same as a missing one.
                if ((durationMs == null || durationMs == 0L) && includeFallbackPairing) {
                    // No usable duration — pair this terminal event with its most recent
                    // preceding SESSION_START so the session spans the start→end window.
                    val sessionKey = "${event.bookId}_${event.deviceId}"
                    val starts = startEventsCache[sessionKey]
                    if (!starts.isNullOrEmpty()) {
                        // starts is timestamp-sorted ascending; find the latest start that's still <= this end.
                        val lastBeforeOrAt = starts.indexOfLast { it.timestampMs <= event.timestampMs }
                        // A start whose session a SESSION_END already closed is not paired again.
                        val closed = lastBeforeOrAt >= 0 && allEndEvents.any {
                            it.eventType == EventType.SESSION_END && "${it.bookId}_${it.deviceId}" == sessionKey &&
                                it.timestampMs > starts[lastBeforeOrAt].timestampMs && it.timestampMs < event.timestampMs
                        }
                        if (lastBeforeOrAt >= 0 && !closed) {
                            val matchedStart = starts[lastBeforeOrAt]
                            val pairedDuration = event.timestampMs - matchedStart.timestampMs
                            // The window is 1 ms to 12 h (43,200,000 ms). Outside it durationMs
                            // stays null or 0, so a PLAY_PAUSE/PLAY_STOP is dropped and a
                            // SESSION_END falls to the nominal minute.
                            if (pairedDuration in 1..(12 * 60 * 60 * 1000L)) {
                                durationMs = pairedDuration
                                usedFallback = true
                            }
                        }
                    }
                }
                val safeDurationMs = (durationMs ?: 0L).let { d ->
                    if (d > 0L) {
                        d
                    } else if (event.eventType == EventType.SESSION_END && includeFallbackPairing) {
                        // Last resort for SESSION_END: fixed nominal duration.
                        usedFallback = true
                        // Only SESSION_END gets the nominal minute. A PLAY_PAUSE/PLAY_STOP with no
                        // duration ends up at 0 and is skipped.
                        FALLBACK_SESSION_DURATION_MS
                    } else {
                        0L
                    }
                }
                // Skip events for which no duration could be determined.
                if (safeDurationMs > 0L && (!usedFallback || includeFallbackPairing)) {
                    ListeningSession(
                        id = event.id.hashCode(),
                        bookId = event.bookId,
                        startTime = event.timestampMs - safeDurationMs, // Estimated start time
                        endTime = event.timestampMs,
                        playbackSpeed = playbackSpeed,
                        actualDuration = (safeDurationMs * playbackSpeed).toLong(),
                        adjustedDuration = safeDurationMs,
                        bookTitle = event.metadata.fallbackTitle?.takeIf { it.isNotBlank() }
                            ?: bookMetadata[event.bookId]?.firstNotNullOfOrNull { it.metadata.fallbackTitle?.takeIf { t -> t.isNotBlank() } },
                        bookAuthor = event.metadata.fallbackAuthor?.takeIf { it.isNotBlank() }
                            ?: bookMetadata[event.bookId]?.firstNotNullOfOrNull { it.metadata.fallbackAuthor?.takeIf { a -> a.isNotBlank() } },
                    )
                } else {
                    null
                }
            }
                .sortedByDescending { it.endTime }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to get sessions from events", e, tag = "ListeningSessionCalculator")
            emptyList()
        }
    }

/**
 * Caps the reported content time by how far the playback position advanced since the latest
 * SESSION_START at or before the end event, plus [POSITION_ADVANCE_SLACK_MS]. Returns
 * [contentMs] unchanged when no cap can be derived.
 */
fun capContentByPositionAdvance(
    contentMs: Long?,
    endPositionMs: Long,
    endTimestampMs: Long,
    starts: List<ListeningEvent>?
): Long? {
    if (contentMs == null || contentMs <= 0L) return contentMs
    val match = starts?.lastOrNull { it.timestampMs <= endTimestampMs } ?: return contentMs
    // A negative advance, such as a seek backwards, gives no cap. Example: positions 10:00 to
    // 25:00 advance 15 min, so a reported 40 min is capped to 16 min.
    val advanced = endPositionMs - match.positionMs
    if (advanced < 0) return contentMs
    return minOf(contentMs, advanced + POSITION_ADVANCE_SLACK_MS)
}

/**
 * Takes the smaller of the positive adjusted duration and the positive content duration divided
 * by the speed when both exist; otherwise whichever exists, then the raw values.
 */
fun plausibleWallClockDurationMs(
    adjustedMs: Long?,
    contentMs: Long?,
    speed: Float
): Long? {
    // Content time is divided by speed to get wall-clock time. Example: 90 min of content at 1.5x
    // gives 60 min, and with an adjusted 70 min the result is 60 min.
    val contentDerived = contentMs?.takeIf { it > 0L }?.let { (it / speed).toLong() }
    val reported = adjustedMs?.takeIf { it > 0L }
    return when {
        reported != null && contentDerived != null -> minOf(reported, contentDerived)
        else -> reported ?: contentDerived ?: adjustedMs ?: contentMs?.let { (it / speed).toLong() }
    }
}

/**
 * Drops PLAY_PAUSE/PLAY_STOP events that lie within [SHADOWED_END_WINDOW_MS] of a SESSION_END
 * for the same book and device.
 */
fun withoutShadowedPlayEnds(events: List<ListeningEvent>): List<ListeningEvent> {
    val sessionEndTimesByBookAndDevice = events
        .filter { it.eventType == EventType.SESSION_END }
        .groupBy { "${it.bookId}_${it.deviceId}" }
        .mapValues { entry -> entry.value.map { it.timestampMs }.sorted() }

    return events.filterNot { event ->
        if (event.eventType != EventType.PLAY_PAUSE && event.eventType != EventType.PLAY_STOP) return@filterNot false
        val sessionEndTimes = sessionEndTimesByBookAndDevice["${event.bookId}_${event.deviceId}"] ?: return@filterNot false
        // Turns a binarySearch miss into its insertion point. The nearest SESSION_END is then at
        // that index or the one before it, so only those two neighbours need checking.
        val insertionPoint = sessionEndTimes.binarySearch(event.timestampMs).let { if (it >= 0) it else -it - 1 }
        listOf(insertionPoint - 1, insertionPoint).any { idx ->
            idx in sessionEndTimes.indices && abs(sessionEndTimes[idx] - event.timestampMs) <= SHADOWED_END_WINDOW_MS
        }
    }
}

/**
 * Merges local-event sessions with server-synced sessions, dropping local sessions that a
 * server-synced session already covers (same book, wall-clock overlap of at least
 * [DUPLICATE_OVERLAP_RATIO] of the shorter session).
 *
 * Sessions are enriched with the library's title/author where they have none, and synced
 * sessions' book ids are normalized to the local book id where a server id mapping exists.
 */
fun mergeSessionsDedupingOverlaps(
    synced: List<ListeningSession>,
    local: List<ListeningSession>,
    books: List<Book> = emptyList(),
): List<ListeningSession> {
    // Books without apiId are excluded so that a null key never maps a session to a book.
    val booksByServerId = books.filter { it.apiId != null }.associateBy { it.apiId }
    val booksByLocalId = books.associateBy { it.id }

    val syncedEnriched = synced.map { session ->
        val book = booksByServerId[session.bookId]
        session.copy(
            bookId = book?.id ?: session.bookId, // normalize server id → local id where mapped
            bookTitle = session.bookTitle?.takeIf { it.isNotBlank() } ?: book?.title,
            bookAuthor = session.bookAuthor?.takeIf { it.isNotBlank() } ?: book?.author,
        )
    }

    // Local sessions already carry a local bookId.
    val localEnriched = local.map { session ->
        val book = booksByLocalId[session.bookId]
        session.copy(
            bookTitle = session.bookTitle?.takeIf { it.isNotBlank() } ?: book?.title,
            bookAuthor = session.bookAuthor?.takeIf { it.isNotBlank() } ?: book?.author,
        )
    }

    val syncedByBook = syncedEnriched.groupBy { it.bookId }
    val keptLocal = localEnriched.filter { candidate ->
        syncedByBook[candidate.bookId].orEmpty().none { sessionsOverlap(it, candidate) }
    }
    // Synced sessions are never dropped, and local sessions are only checked against synced ones,
    // not against each other.
    return syncedEnriched + keptLocal
}

private fun sessionsOverlap(a: ListeningSession, b: ListeningSession): Boolean {
    val overlapStart = maxOf(a.startTime, b.startTime)
    val overlapEnd = minOf(a.endTime, b.endTime)
    // Sessions that only touch (one ends where the other starts) do not overlap.
    if (overlapEnd <= overlapStart) return false
    val overlapMs = overlapEnd - overlapStart
    val shorterSpanMs = minOf(a.endTime - a.startTime, b.endTime - b.startTime)
    // Guards the division below against a zero-length or inverted session.
    if (shorterSpanMs <= 0L) return false
    // Example: a spans 10 to 20 min and b spans 15 to 40 min. The overlap is 5 min and the shorter
    // span is 10 min, so the ratio is 0.5 and they count as duplicates.
    return overlapMs.toDouble() / shorterSpanMs >= DUPLICATE_OVERLAP_RATIO
}

/**
 * Format timestamp to YYYY-MM-DD string
 */
fun formatTimestampToDate(timestamp: Long): String {
    // Any conversion failure yields "Unknown" instead of throwing.
    return try {
        val instant = Instant.fromEpochMilliseconds(timestamp)
        // Uses the system zone. The result has the same YYYY-MM-DD format as the day keys and the
        // date parameter below, and Month.ordinal + 1 gives 1 to 12.
        val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        "${localDateTime.year}-${localDateTime.month.ordinal.plus(1).toString().padStart(2, '0')}-${localDateTime.day.toString().padStart(2, '0')}"
    } catch (e: Exception) {
        "Unknown"
    }
}

/**
 * Distribute durations across hours for a session
 */
fun distributeAcrossHours(
    startMs: Long,
    endMs: Long,
    totalDurationMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    date: String? = null
): Map<Int, Long> {
    // An empty or inverted span, or a non-positive total, yields an empty map.
    if (endMs <= startMs || totalDurationMs <= 0L) return emptyMap()
    val wallClockSpanMs = endMs - startMs
    val result = linkedMapOf<Int, Long>()

    var cursor = startMs
    while (cursor < endMs) {
        val cursorLocal = Instant.fromEpochMilliseconds(cursor).toLocalDateTime(timeZone)
        val hour = cursorLocal.hour
        // Local start of the cursor's hour, used so segments end on local hour boundaries. Taken
        // from the cursor itself, so the repeated hour of a 25-hour day starts at its own instant.
        val hourStart = cursor - (cursorLocal.minute * 60_000L + cursorLocal.second * 1_000L + cursorLocal.nanosecond / 1_000_000)
        // Next hour boundary from the start of the local hour, not cursor + 3_600_000.
        val nextHourStart = hourStart + 3_600_000L
        val segmentEnd = min(endMs, nextHourStart)
        val segmentDuration = (segmentEnd - cursor).coerceAtLeast(0L)
        // The total is spread in proportion to wall-clock time, and each share is truncated, so
        // the sum may fall a few ms short. Example: 10:30 to 12:00 with 135 min total gives hour
        // 10 45 min and hour 11 90 min.
        val hourlyShare = (totalDurationMs.toDouble() * segmentDuration.toDouble() / wallClockSpanMs.toDouble()).toLong()

        val segmentDate = "${cursorLocal.year}-${(cursorLocal.month.ordinal + 1).toString().padStart(2, '0')}-${cursorLocal.day.toString().padStart(2, '0')}"
        // Keys are only hours 0 to 23. Without a date, a session crossing midnight adds hours from
        // both days into the same keys. With a date, only segments on that local date count.
        if (date == null || date == segmentDate) {
            result[hour] = (result[hour] ?: 0L) + hourlyShare
        }

        // Ensure the cursor always moves forward to prevent an infinite loop.
        cursor = if (segmentEnd > cursor) segmentEnd else endMs
    }

    return result
}

/**
 * Distribute durations across days for a session
 */
fun distributeAcrossDays(
    startMs: Long,
    endMs: Long,
    totalDurationMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Map<String, Long> {
    if (endMs <= startMs || totalDurationMs <= 0L) return emptyMap()
    val wallClockSpanMs = endMs - startMs
    val result = linkedMapOf<String, Long>()

    var cursor = startMs
    while (cursor < endMs) {
        val cursorLocal = Instant.fromEpochMilliseconds(cursor).toLocalDateTime(timeZone)
        val dateKey = "${cursorLocal.year}-${(cursorLocal.month.ordinal + 1).toString().padStart(2, '0')}-${cursorLocal.day.toString().padStart(2, '0')}"

        // Next day boundary: local midnight of the following date.
        val nextDayStart = cursorLocal.date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timeZone).toEpochMilliseconds()

        val segmentEnd = min(endMs, nextDayStart)
        val segmentDuration = (segmentEnd - cursor).coerceAtLeast(0L)
        // Same proportional, truncating split as in distributeAcrossHours, keyed by local
        // YYYY-MM-DD.
        val dailyShare = (totalDurationMs.toDouble() * segmentDuration.toDouble() / wallClockSpanMs.toDouble()).toLong()
        result[dateKey] = (result[dateKey] ?: 0L) + dailyShare

        // Ensure the cursor always moves forward to prevent an infinite loop.
        cursor = if (segmentEnd > cursor) segmentEnd else endMs
    }

    return result
}
