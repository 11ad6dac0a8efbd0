/*
 * Persists listening events and panic anchors through generated EventLogQueries and exposes
 * unsynced and per-book events as lists or reactive flows. Regular and manual logging share the
 * private insertEvent path and differ only in the sync status string it writes, while panic
 * anchors use their own insert. Sync code pulls unsynced rows through
 * getPendingSyncEventsCappedSorted, which sorts before capping, then records outcomes with
 * markEventsSynced or updateSyncStatus.
 */
package com.draroren.librarian.data.repository

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.draroren.librarian.db.EventLogQueries
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.repository.EventRepository
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.IO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Threshold of 3,600,000 ms that insertEvent compares against an event's age when deciding whether
 * to log a warning.
 */
private const val LATE_EVENT_AGE_MS = 60L * 60L * 1000L // 1 hour

class EventRepositoryImpl(
    private val queries: EventLogQueries,
) : EventRepository {
    override suspend fun logEvent(event: ListeningEvent) {
        // Status "pending" is the only value that triggers the late-event check in insertEvent.
        insertEvent(event, syncStatus = "pending")
    }

    override suspend fun logManualEvent(event: ListeningEvent) {
        // Manual events get status "manual", so insertEvent skips the age warning for them.
        insertEvent(event, syncStatus = "manual")
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun logPanicAnchor(event: ListeningEvent) {
        // Always gets a fresh random id, ignoring event.id, and stores the event's endPositionMs
        // as last_position_ms; a null bookId stays null.
        queries.insertPanicAnchor(
            id = Uuid.random().toString(),
            user_id = event.userId,
            device_id = event.deviceId,
            book_id = event.bookId?.toLong(),
            timestamp_ms = event.timestampMs,
            timezone_id = event.timezoneId,
            last_position_ms = event.endPositionMs,
            notes = event.notes,
        )
    }

    /**
     * asFlow re-runs the query whenever SQLDelight signals a change to its tables, mapToList
     * executes it on the IO dispatcher, and each emitted list is converted row by row.
     */
    override fun observePendingSyncEvents(): Flow<List<ListeningEvent>> =
        queries.selectAllPendingAndFailed()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toListeningEvent() } }

    override suspend fun getPendingAndFailedCount(): Int = queries.selectPendingAndFailedCount().awaitAsOne().toInt()

    override suspend fun getPendingSyncEventsCappedSorted(
        maxCount: Int,
        maxPayloadAgeMs: Long?,
        nowMs: Long,
    ): List<ListeningEvent> {
        val rows = queries.selectUnsyncedEvents(maxPayloadAgeMs, nowMs).awaitAsList()
        // A null, zero or negative age limit becomes null before sorting, so maxPayloadAgeMs = 0
        // sorts with no limit while 5000 is passed through; the query itself still receives the
        // raw value.
        val sorted =
            if (maxPayloadAgeMs != null && maxPayloadAgeMs > 0) {
                stablePrioritySortUnsyncedRows(rows, effectiveMaxPayloadAgeMs = maxPayloadAgeMs, nowMs = nowMs)
            } else {
                stablePrioritySortUnsyncedRows(rows, effectiveMaxPayloadAgeMs = null, nowMs = nowMs)
            }
        // Capping happens after sorting, so the first maxCount rows in sorted order are kept and
        // only they are converted; a negative maxCount becomes 0 and yields an empty list.
        return sorted.take(maxCount.coerceAtLeast(0)).map { it.toListeningEvent() }
    }

    override fun observeEventsForBook(bookId: Int): Flow<List<ListeningEvent>> =
        queries.selectEventsForBook(bookId.toLong())
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toListeningEvent() } }

    override suspend fun getEventsInRangeForBook(
        bookId: Int?,
        startMs: Long,
        endMs: Long,
    ): List<ListeningEvent> =
        withContext(Dispatchers.IO) {
            if (bookId != null) {
                queries.selectEventsInRangeForBook(bookId.toLong(), startMs, endMs).executeAsList().map { it.toListeningEvent() }
            } else {
                queries.selectEventsInRange(startMs, endMs).executeAsList().map { it.toListeningEvent() }
            }
        }

    override suspend fun existingEventIds(ids: List<String>): Set<String> =
        withContext(Dispatchers.IO) {
            // An empty id list returns at once without running the query.
            if (ids.isEmpty()) emptySet() else queries.selectExistingEventIds(ids).executeAsList().toSet()
        }

    override suspend fun markEventsSynced(eventIds: List<String>) {
        // Issues one markEventSynced call per id in list order, with no enclosing transaction in
        // this method.
        eventIds.forEach { id -> queries.markEventSynced(id) }
    }

    override suspend fun updateSyncStatus(
        eventId: String,
        syncStatus: String,
    ) {
        queries.updateSyncStatus(sync_status = syncStatus, id = eventId)
    }

    @OptIn(ExperimentalUuidApi::class)
    private suspend fun insertEvent(
        event: ListeningEvent,
        syncStatus: String,
    ) {
        // A non-empty caller id is kept as given; only an empty id is replaced with a random UUID.
        val id = event.id.ifEmpty { Uuid.random().toString() }
        queries.insertPlayEvent(
            id = id,
            user_id = event.userId,
            device_id = event.deviceId,
            book_id = event.bookId?.toLong(),
            adjustment_id = event.adjustmentId,
            event_type = event.eventType.value,
            start_position_ms = event.startPositionMs,
            end_position_ms = event.endPositionMs,
            start_timestamp_ms = event.startTimestampMs,
            end_timestamp_ms = event.endTimestampMs,
            timezone_id = event.timezoneId,
            company_zone_id = event.companyZoneId,
            mood_tag_id = event.moodTagId,
            sync_status = syncStatus,
            notes = event.notes,
        )
        if (syncStatus == "pending") {
            // Age is wall-clock now minus the event's end timestamp: an event that ended 7,200,000
            // ms ago exceeds 3,600,000 and is logged, while one exactly an hour old is not, since
            // the comparison is strict.
            val ageMs = System.currentTimeMillis() - event.endTimestampMs
            if (ageMs > LATE_EVENT_AGE_MS) {
                Napier.w(
                    "Late event inserted id=$id age=${ageMs}ms — will be classified as emergency on next flush",
                    tag = "BackdateWarning",
                )
            }
        }
    }
}
