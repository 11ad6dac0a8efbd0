/*
 * Stores listening events through generated queries and maps each row back to a ListeningEvent,
 * offering one-shot suspend reads, writes and counts plus two reactive flows. Every suspend method
 * moves its work to Dispatchers.Default. Inserts run as one database transaction per batch, and
 * within it recordLateEvents maintains a preference holding the earliest timestamp of any inserted
 * event older than an hour. Enum fields travel as their names and the manual flag as 1 or 0, and
 * toListeningEvent reverses that mapping, so the insert and read sides must change together.
 */
package com.draroren.librarian.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.db.Listening_event
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventOrigin
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.EventStats
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Holds the whole database rather than only the event queries because insertEvents needs its
 * transaction and recordLateEvents writes through the preferences queries.
 */
class EventRepositoryImpl(
    private val database: LibrarianDatabase
) : EventRepository {

    /**
     * Event queries are fetched once here; the preferences queries are fetched from database on
     * each use.
     */
    private val queries = database.listeningEventQueries

    // Stores the earliest timestamp of events older than one hour, unless an earlier one is already stored.
    private fun recordLateEvents(events: List<ListeningEvent>) {
        // An empty batch returns here and leaves the stored marker untouched; only the smallest
        // timestampMs in the batch matters.
        val earliest = events.minOfOrNull { it.timestampMs } ?: return
        // 3,600,000 ms is one hour before now: with now at 10,000,000 the cutoff is 6,400,000, and
        // a batch whose earliest timestamp is 6,400,000 or later returns on the next line.
        val cutoff = PlatformTime.currentTimeMillis() - 3600000L
        if (earliest >= cutoff) return

        val prefs = database.preferencesQueries
        // A missing row and a stored value that does not parse as Long both count as no marker, so
        // the next late batch overwrites it.
        val existing = prefs.selectByKey("daily_stats_late_event_from_ms")
            .executeAsOneOrNull()
            ?.value_
            ?.toLongOrNull()
        // The marker only moves earlier: with 5,000 stored, a late batch starting at 4,000
        // replaces it, while one starting at 6,000 leaves it.
        if (existing == null || earliest < existing) {
            prefs.insertOrReplace("daily_stats_late_event_from_ms", earliest.toString())
        }
    }

    // A batch of one: the row and the late-event marker share the batch's transaction, so the
    // marker is read under the write lock.
    override suspend fun insertEvent(event: ListeningEvent): Unit = insertEvents(listOf(event))

    /**
     * If any insert throws, the transaction rolls back and the exception propagates, so no part of
     * the batch stays stored; an empty list runs an empty transaction and writes nothing.
     */
    override suspend fun insertEvents(events: List<ListeningEvent>): Unit = withContext(Dispatchers.Default) {
        database.transaction {
            // Each event's id is stored as supplied; none is generated here, so callers must
            // provide it.
            events.forEach { event ->
                // Enums are stored by name and the boolean as 1 or 0. This mapping must stay in step
                // with toListeningEvent.
                queries.insertEvent(
                    id = event.id,
                    book_id = event.bookId.toLong(),
                    event_type = event.eventType.name,
                    timestamp_ms = event.timestampMs,
                    position_ms = event.positionMs,
                    playback_speed = event.metadata.playbackSpeed?.toDouble(),
                    chapter_index = event.metadata.chapterIndex?.toLong(),
                    chapter_name = event.metadata.chapterName,
                    bookmark_id = event.metadata.bookmarkId,
                    bookmark_note = event.metadata.bookmarkNote,
                    manually_marked = if (event.metadata.manuallyMarked) 1L else 0L,
                    completion_count = event.metadata.completionCount?.toLong(),
                    session_duration_ms = event.metadata.sessionDurationMs,
                    adjusted_duration_ms = event.metadata.adjustedDurationMs,
                    pause_count = event.metadata.pauseCount?.toLong(),
                    book_path = event.metadata.bookPath,
                    fallback_title = event.metadata.fallbackTitle,
                    fallback_author = event.metadata.fallbackAuthor,
                    fallback_series = event.metadata.fallbackSeries,
                    fallback_series_number = event.metadata.fallbackSeriesNumber,
                    skin_id = event.metadata.skinId,
                    theme_id = event.metadata.themeId,
                    platform = event.metadata.platform,
                    device_id = event.deviceId,
                    timezone = event.timezone,
                    sync_status = event.syncStatus.name,
                    created_at = event.createdAt,
                    synced_at = event.syncedAt,
                    event_origin = event.origin.name,
                    migrated_from = event.migratedFrom,
                    migration_source_id = event.migrationSourceId
                )
            }
            // Runs after the rows are written but before commit, and reads only the batch's own
            // timestamps, not the inserted rows.
            recordLateEvents(events)
        }
        // Logged after the transaction returns, using the list size rather than a count read back
        // from the database.
        Napier.d("Inserted ${events.size} events", tag = "EventRepository")
    }

    override suspend fun getEventById(id: String): ListeningEvent? = withContext(Dispatchers.Default) {
        queries.selectEventById(id).executeAsOneOrNull()?.toListeningEvent()
    }

    override suspend fun eventExists(id: String): Boolean = withContext(Dispatchers.Default) {
        // executeAsOne expects exactly one row and throws otherwise, so this relies on the query
        // always yielding a single value.
        queries.eventExists(id).executeAsOne()
    }

    /**
     * Ids that are not stored are simply absent from the returned set, and duplicates in the input
     * collapse.
     */
    override suspend fun existingEventIds(ids: List<String>): Set<String> = withContext(Dispatchers.Default) {
        queries.selectExistingEventIds(ids)
            .executeAsList()
            .toSet()
    }

    override suspend fun deleteEventById(id: String): Unit = withContext(Dispatchers.Default) {
        queries.deleteEventById(id)
    }

    override suspend fun getEventsForBook(bookId: Int): List<ListeningEvent> = withContext(Dispatchers.Default) {
        queries.selectEventsByBookId(bookId.toLong())
            .executeAsList()
            .map { it.toListeningEvent() }
    }

    override suspend fun getRecentEventsForBook(bookId: Int, limit: Int): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            // The limit is widened to Long for the query; which events count as recent follows
            // from the query's ordering.
            queries.selectEventsByBookIdLimit(bookId.toLong(), limit.toLong())
                .executeAsList()
                .map { it.toListeningEvent() }
        }

    override suspend fun getLatestEventForBook(bookId: Int): ListeningEvent? = withContext(Dispatchers.Default) {
        // Null when the book has no events.
        queries.selectLatestEventForBook(bookId.toLong())
            .executeAsOneOrNull()
            ?.toListeningEvent()
    }

    override suspend fun countEventsForBook(bookId: Int): Long = withContext(Dispatchers.Default) {
        queries.countEventsForBook(bookId.toLong()).executeAsOne()
    }

    override suspend fun deleteEventsForBook(bookId: Int): Unit = withContext(Dispatchers.Default) {
        queries.deleteEventsForBook(bookId.toLong())
    }

    override suspend fun getEventsSince(timestampMs: Long): List<ListeningEvent> = withContext(Dispatchers.Default) {
        queries.selectEventsSince(timestampMs)
            .executeAsList()
            .map { it.toListeningEvent() }
    }

    override suspend fun getEventsInRange(startMs: Long, endMs: Long): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            queries.selectEventsInRange(startMs, endMs)
                .executeAsList()
                .map { it.toListeningEvent() }
        }

    override suspend fun getEventsInRangeForBook(bookId: Int?, startMs: Long, endMs: Long): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            // A null bookId drops the book filter and returns events of all books in the range.
            if (bookId != null) {
                queries.selectEventsInRangeForBook(bookId.toLong(), startMs, endMs)
                    .executeAsList()
                    .map { it.toListeningEvent() }
            } else {
                queries.selectEventsInRange(startMs, endMs)
                    .executeAsList()
                    .map { it.toListeningEvent() }
            }
        }

    override suspend fun getLastOpenPlaybackEventBefore(timestampMs: Long): ListeningEvent? =
        withContext(Dispatchers.Default) {
            // Null when nothing matches; which events count as open is decided by the query.
            queries.selectLastOpenPlaybackEventBefore(timestampMs).executeAsOneOrNull()?.toListeningEvent()
        }

    override suspend fun deleteEventsOlderThan(timestampMs: Long): Unit = withContext(Dispatchers.Default) {
        queries.deleteEventsOlderThan(timestampMs)
    }

    override suspend fun deleteSyncedEventsOlderThan(timestampMs: Long): Unit = withContext(Dispatchers.Default) {
        queries.deleteSyncedEventsOlderThan(timestampMs)
    }

    override suspend fun getEventsByType(eventType: EventType): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            // Types are matched by enum name, the same form insertEvents writes.
            queries.selectEventsByType(eventType.name)
                .executeAsList()
                .map { it.toListeningEvent() }
        }

    override suspend fun getEventsByTypeForBook(bookId: Int, eventType: EventType): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            queries.selectEventsByTypeForBook(bookId.toLong(), eventType.name)
                .executeAsList()
                .map { it.toListeningEvent() }
        }

    override suspend fun countEventsByType(eventType: EventType): Long = withContext(Dispatchers.Default) {
        queries.countEventsByType(eventType.name).executeAsOne()
    }

    override suspend fun getPendingSyncEvents(): List<ListeningEvent> = withContext(Dispatchers.Default) {
        queries.selectPendingSyncEvents()
            .executeAsList()
            .map { it.toListeningEvent() }
    }

    override suspend fun getPendingSyncEventsWithLimit(limit: Int): List<ListeningEvent> =
        withContext(Dispatchers.Default) {
            // The cap goes to the query as Long; its ordering decides which pending events come
            // first.
            queries.selectPendingSyncEventsWithLimit(limit.toLong())
                .executeAsList()
                .map { it.toListeningEvent() }
        }

    override suspend fun getFailedSyncEvents(): List<ListeningEvent> = withContext(Dispatchers.Default) {
        queries.selectFailedSyncEvents()
            .executeAsList()
            .map { it.toListeningEvent() }
    }

    override suspend fun markEventAsSynced(eventId: String, syncedAt: Long): Unit = withContext(Dispatchers.Default) {
        // Arguments follow the generated query's parameter order, syncedAt before eventId.
        queries.markEventAsSynced(syncedAt, eventId)
    }

    override suspend fun markEventsAsSynced(eventIds: List<String>, syncedAt: Long): Unit = withContext(Dispatchers.Default) {
        // Unlike markEventAsSynced, the whole list shares one transaction and one syncedAt value,
        // so either all marks commit or none do.
        database.transaction {
            eventIds.forEach { eventId ->
                queries.markEventAsSynced(syncedAt, eventId)
            }
        }
    }

    override suspend fun markEventAsSyncFailed(eventId: String): Unit = withContext(Dispatchers.Default) {
        queries.markEventAsSyncFailed(eventId)
    }

    override suspend fun updateSyncStatus(eventId: String, status: SyncStatus): Unit = withContext(Dispatchers.Default) {
        // Stores status.name, which toListeningEvent reads back with SyncStatus.valueOf.
        queries.updateSyncStatus(status.name, eventId)
    }

    override suspend fun getSessionEventsForBook(bookId: Int): List<ListeningEvent> = withContext(Dispatchers.Default) {
        queries.selectSessionEventsForBook(bookId.toLong())
            .executeAsList()
            .map { it.toListeningEvent() }
    }

    override suspend fun getTotalListeningTimeForBook(bookId: Int): Long = withContext(Dispatchers.Default) {
        // The query's aggregate passes through Double before Long, truncating any fraction toward
        // zero; for example 1234.9 becomes 1234.
        queries.selectTotalListeningTimeForBook(bookId.toLong())
            .executeAsOne()
            .toDouble()
            .toLong()
    }

    override suspend fun getTotalListeningTime(): Long = withContext(Dispatchers.Default) {
        // Same Double-to-Long truncation as the per-book total.
        queries.selectTotalListeningTime()
            .executeAsOne()
            .toDouble()
            .toLong()
    }

    override suspend fun getBooksStarted(): List<Int> = withContext(Dispatchers.Default) {
        // Book ids come back as Long and are narrowed to Int to match the Int ids used across this
        // repository.
        queries.selectBooksStarted()
            .executeAsList()
            .map { it.toInt() }
    }

    override suspend fun getBooksFinished(): List<Int> = withContext(Dispatchers.Default) {
        queries.selectBooksFinished()
            .executeAsList()
            .map { it.toInt() }
    }

    override suspend fun getBooksFinishedByListening(): List<Int> = withContext(Dispatchers.Default) {
        queries.selectBooksFinishedByListening()
            .executeAsList()
            .map { it.toInt() }
    }

    override suspend fun getManuallyMarkedBooks(): List<Int> = withContext(Dispatchers.Default) {
        queries.selectManuallyMarkedBooks()
            .executeAsList()
            .map { it.toInt() }
    }

    override suspend fun countAllEvents(): Long = withContext(Dispatchers.Default) {
        queries.countAllEvents().executeAsOne()
    }

    override suspend fun getEventStats(): EventStats = withContext(Dispatchers.Default) {
        val row = queries.selectEventStats().executeAsOne()
        // The four status and migration counts fall back to 0L when the query returns null for
        // them; the other fields are copied as they come.
        EventStats(
            totalEvents = row.total_events,
            booksWithEvents = row.books_with_events,
            uniqueDevices = row.unique_devices,
            earliestEventMs = row.earliest_event,
            latestEventMs = row.latest_event,
            syncedCount = row.synced_count ?: 0L,
            pendingCount = row.pending_count ?: 0L,
            failedCount = row.failed_count ?: 0L,
            migratedCount = row.migrated_count ?: 0L
        )
    }

    override suspend fun countOrphanedSessions(): Long = withContext(Dispatchers.Default) {
        queries.selectOrphanedSessionCount().executeAsOne()
    }

    override fun observeEventsForBook(bookId: Int): Flow<List<ListeningEvent>> {
        // asFlow re-runs the query on each change signal for its tables, mapToList executes it on
        // Default, and flowOn keeps the row conversion there too, off the collector's dispatcher.
        return queries.selectEventsByBookId(bookId.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toListeningEvent() } }
            .flowOn(Dispatchers.Default)
    }

    override fun observePendingSyncEvents(): Flow<List<ListeningEvent>> {
        // Same pipeline as observeEventsForBook, over the pending-sync query.
        return queries.selectPendingSyncEvents()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toListeningEvent() } }
            .flowOn(Dispatchers.Default)
    }

    /**
     * Reverses the insert mapping: valueOf throws IllegalArgumentException for an enum name no
     * constant matches, manually_marked is true only for exactly 1L, and book_id is narrowed with
     * toInt.
     */
    private fun Listening_event.toListeningEvent(): ListeningEvent {
        return ListeningEvent(
            id = id,
            bookId = book_id.toInt(),
            eventType = EventType.valueOf(event_type),
            timestampMs = timestamp_ms,
            positionMs = position_ms,
            metadata = EventMetadata(
                playbackSpeed = playback_speed?.toFloat(),
                chapterIndex = chapter_index?.toInt(),
                chapterName = chapter_name,
                bookmarkId = bookmark_id,
                bookmarkNote = bookmark_note,
                manuallyMarked = manually_marked == 1L,
                completionCount = completion_count?.toInt(),
                sessionDurationMs = session_duration_ms,
                adjustedDurationMs = adjusted_duration_ms,
                pauseCount = pause_count?.toInt(),
                bookPath = book_path,
                fallbackTitle = fallback_title,
                fallbackAuthor = fallback_author,
                fallbackSeries = fallback_series,
                fallbackSeriesNumber = fallback_series_number,
                skinId = skin_id,
                themeId = theme_id,
                platform = platform
            ),
            deviceId = device_id,
            timezone = timezone,
            syncStatus = SyncStatus.valueOf(sync_status),
            createdAt = created_at,
            syncedAt = synced_at,
            origin = EventOrigin.valueOf(event_origin),
            migratedFrom = migrated_from,
            migrationSourceId = migration_source_id
        )
    }
}
