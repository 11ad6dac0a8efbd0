package com.draroren.librarian.domain.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Represents a single listening event in the unified event stream.
 *
 * @property id Unique identifier for this event (UUID format)
 * @property bookId Reference to the book being tracked
 * @property eventType Type of this event
 * @property timestampMs UTC epoch milliseconds when event occurred
 * @property positionMs Playback position in milliseconds when event occurred
 * @property metadata Event-specific additional data
 * @property deviceId Identifier of the device that created this event
 * @property timezone IANA timezone ID where event was created (e.g., "America/New_York")
 * @property syncStatus Current synchronization status
 * @property createdAt Local creation timestamp
 * @property syncedAt Timestamp when successfully synced to the backend (null if pending)
 * @property origin Origin of this event (defaults to LOCAL)
 * @property migratedFrom Source system if migrated (null for native Librarian events)
 * @property migrationSourceId Original ID in source system for traceability
 */
@Serializable
data class ListeningEvent(
    val id: String,
    val bookId: Int,
    val eventType: EventType,
    val timestampMs: Long,
    val positionMs: Long,
    val metadata: EventMetadata = EventMetadata.EMPTY,
    val deviceId: String,
    val timezone: String,
    val syncStatus: SyncStatus = SyncStatus.PENDING_SYNC,
    val createdAt: Long = timestampMs,
    val syncedAt: Long? = null,
    val origin: EventOrigin = EventOrigin.LOCAL,
    val migratedFrom: String? = null,
    val migrationSourceId: String? = null
) {
    /**
     * Checks if this event was migrated from another system.
     */
    val isMigrated: Boolean get() = migratedFrom != null

    /**
     * Checks if this event has been synced to the backend.
     */
    val isSynced: Boolean get() = syncStatus == SyncStatus.SYNCED

    /**
     * Checks if this event is pending sync.
     */
    val isPendingSync: Boolean get() = syncStatus == SyncStatus.PENDING_SYNC

    /**
     * Checks if this is a manual completion (not actual listening).
     */
    val isManualCompletion: Boolean
        get() = eventType == EventType.BOOK_MARK_COMPLETE && metadata.manuallyMarked

    /**
     * Checks if this event represents actual listening (not manual completion).
     */
    val isActualListening: Boolean get() = !isManualCompletion

    /**
     * Creates a copy marked as synced at the given time.
     */
    fun markAsSynced(syncedAt: Long): ListeningEvent = copy(
        syncStatus = SyncStatus.SYNCED,
        syncedAt = syncedAt
    )

    /**
     * Creates a copy marked as sync failed.
     */
    fun markAsSyncFailed(): ListeningEvent = copy(
        syncStatus = SyncStatus.SYNC_FAILED
    )

    /**
     * Creates a copy with updated sync status.
     */
    fun withSyncStatus(status: SyncStatus): ListeningEvent = copy(syncStatus = status)

    /**
     * generateId returns a random UUID string, so each call gives a new ID. migratedId is
     * deterministic: the same source, sourceId and suffix always give the same ID. For example,
     * ("src", "42") gives "migrated-src-42", and adding suffix "end" gives "migrated-src-42-end".
     * An empty suffix adds no trailing dash. A "migrated-" prefix on ID strings tells these apart
     * from UUIDs.
     */
    companion object {
        /**
         * Generates a new unique event ID.
         */
        @OptIn(ExperimentalUuidApi::class)
        fun generateId(): String = Uuid.random().toString()

        /**
         * Generates a deterministic ID for migrated events.
         *
         * @param source The migration source
         * @param sourceId The original ID from the source system
         * @param suffix Optional suffix, appended only when not empty
         */
        fun migratedId(
            source: String,
            sourceId: String,
            suffix: String = ""
        ): String = "migrated-$source-$sourceId${if (suffix.isNotEmpty()) "-$suffix" else ""}"
    }
}
