package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for listening events.
 */
interface EventRepository {

    // ========== Insert & Delete Operations ==========

    /**
     * Insert a listening event
     */
    suspend fun insertEvent(event: ListeningEvent)

    /**
     * Insert multiple listening events
     */
    suspend fun insertEvents(events: List<ListeningEvent>)

    /**
     * Get a single event by its UUID.
     * Returns null if the event doesn't exist.
     */
    suspend fun getEventById(id: String): ListeningEvent?

    /**
     * Check if an event with the given ID exists in the database.
     */
    suspend fun eventExists(id: String): Boolean

    /**
     * Returns the subset of [ids] that already exist in the database.
     */
    suspend fun existingEventIds(ids: List<String>): Set<String>

    /**
     * Delete an event by its UUID.
     */
    suspend fun deleteEventById(id: String)

    /**
     * Get all events for a specific book
     */
    suspend fun getEventsForBook(bookId: Int): List<ListeningEvent>

    /**
     * Get recent events for a specific book within a limit.
     */
    suspend fun getRecentEventsForBook(bookId: Int, limit: Int): List<ListeningEvent>

    /**
     * Get the latest event for a specific book
     */
    suspend fun getLatestEventForBook(bookId: Int): ListeningEvent?

    /**
     * Count events for a specific book
     */
    suspend fun countEventsForBook(bookId: Int): Long

    /**
     * Delete all events for a book
     */
    suspend fun deleteEventsForBook(bookId: Int)

    /**
     * Get events since a specific timestamp
     */
    suspend fun getEventsSince(timestampMs: Long): List<ListeningEvent>

    /**
     * Get events in a time range
     */
    suspend fun getEventsInRange(startMs: Long, endMs: Long): List<ListeningEvent>

    /**
     * Get events in a time range, optionally filtered by book.
     */
    suspend fun getEventsInRangeForBook(bookId: Int?, startMs: Long, endMs: Long): List<ListeningEvent>

    /**
     * Get the most recent open playback event before a timestamp.
     */
    suspend fun getLastOpenPlaybackEventBefore(timestampMs: Long): ListeningEvent?

    /**
     * Delete events older than a specific timestamp
     */
    suspend fun deleteEventsOlderThan(timestampMs: Long)

    /**
     * Delete synced events older than a specific timestamp.
     */
    suspend fun deleteSyncedEventsOlderThan(timestampMs: Long)

    // ========== Event Queries ==========

    /**
     * Get events of a specific type
     */
    suspend fun getEventsByType(eventType: EventType): List<ListeningEvent>

    /**
     * Get events of a specific type for a book
     */
    suspend fun getEventsByTypeForBook(bookId: Int, eventType: EventType): List<ListeningEvent>

    /**
     * Count events by type
     */
    suspend fun countEventsByType(eventType: EventType): Long

    // ========== Sync Operations ==========

    /**
     * Get pending sync events
     */
    suspend fun getPendingSyncEvents(): List<ListeningEvent>

    /**
     * Get pending sync events up to a limit
     */
    suspend fun getPendingSyncEventsWithLimit(limit: Int): List<ListeningEvent>

    /**
     * Get events that failed sync
     */
    suspend fun getFailedSyncEvents(): List<ListeningEvent>

    /**
     * Mark event as synced with timestamp
     */
    suspend fun markEventAsSynced(eventId: String, syncedAt: Long)

    /**
     * Mark multiple events as synced
     */
    suspend fun markEventsAsSynced(eventIds: List<String>, syncedAt: Long)

    /**
     * Mark event as sync failed
     */
    suspend fun markEventAsSyncFailed(eventId: String)

    /**
     * Update sync status for an event
     */
    suspend fun updateSyncStatus(eventId: String, status: SyncStatus)

    // ========== Session & Statistics Queries ==========

    /**
     * Get session events for a book
     */
    suspend fun getSessionEventsForBook(bookId: Int): List<ListeningEvent>

    /**
     * Get total listening time for a book
     */
    suspend fun getTotalListeningTimeForBook(bookId: Int): Long

    /**
     * Get total listening time across all books
     */
    suspend fun getTotalListeningTime(): Long

    /**
     * Get book IDs that have events (started reading)
     */
    suspend fun getBooksStarted(): List<Int>

    /**
     * Get book IDs that have finish events (unique).
     */
    suspend fun getBooksFinished(): List<Int>

    /**
     * Get book IDs listened to the end.
     */
    suspend fun getBooksFinishedByListening(): List<Int>

    /**
     * Get book IDs manually marked as finished.
     */
    suspend fun getManuallyMarkedBooks(): List<Int>

    // ========== Database Info ==========

    /**
     * Count all events in the database
     */
    suspend fun countAllEvents(): Long

    /**
     * Get event statistics (counts by sync status, book count, device count)
     */
    suspend fun getEventStats(): EventStats

    /**
     * Count sessions without proper termination
     */
    suspend fun countOrphanedSessions(): Long

    // ========== Flow-based queries for UI ==========

    /**
     * Get events for a book as Flow
     */
    fun observeEventsForBook(bookId: Int): Flow<List<ListeningEvent>>

    /**
     * Get pending sync events as Flow
     */
    fun observePendingSyncEvents(): Flow<List<ListeningEvent>>
}
