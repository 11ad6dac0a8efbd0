package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

/**
 * Manager for syncing listening events to the backend.
 *
 * This manager:
 * 1. Queues events to the local database (offline-first)
 * 2. Syncs pending events to the backend API
 * 3. Handles sync status updates
 *
 * @property eventRepository Repository for local event storage
 * @property deviceIdProvider Provider for device identification
 */
class EventSyncManager(
    private val eventRepository: EventRepository,
    private val deviceIdProvider: DeviceIdProvider
) : SyncStatusProvider {

    // =========================================================================
    // QUEUE EVENTS (Offline-first)
    // =========================================================================

    /**
     * Queue a playback event to be synced to the backend.
     *
     * @param eventType Type of event
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Playback position in milliseconds
     * @param playbackSpeed Playback speed multiplier
     * @param chapterIndex Current chapter index (optional)
     * @param chapterName Current chapter name (optional)
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for denormalized metadata (optional)
     * @param listeningDurationMs Duration since last update (optional)
     */
    suspend fun queuePlaybackEvent(
        eventType: EventType,
        bookId: Int,
        positionMs: Long,
        playbackSpeed: Float,
        chapterIndex: Int? = null,
        chapterName: String? = null,
        bookPath: String? = null,
        book: Book? = null,
        listeningDurationMs: Long? = null
    ) {
        // A Book's apiId, when non-null, replaces the bookId argument. With apiId 42 and bookId 7
        // the event carries 42; with no book, or a null apiId, it carries 7. Every queue method in
        // this class applies the same rule. The timestamp, device ID and timezone are read at
        // queue time, so a late sync does not shift them.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = eventType,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                chapterIndex = chapterIndex,
                chapterName = chapterName,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber,
                listeningDurationMs = listeningDurationMs
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        // Every event built here starts as PENDING_SYNC. cancelPendingSessionStart filters on that
        // status, so a different initial status would hide events from it.
        queueEvent(event)
    }

    /**
     * Queue a session start event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Current position in milliseconds
     * @param playbackSpeed Playback speed multiplier
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for denormalized metadata (optional)
     */
    suspend fun queueSessionStart(
        bookId: Int,
        positionMs: Long,
        playbackSpeed: Float,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // Chapter fields and listening duration are not passed, so forPlayback's defaults apply to
        // them.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.SESSION_START,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        // While this start is still PENDING_SYNC, cancelPendingSessionStart can delete it.
        queueEvent(event)
    }

    /**
     * Cancel the latest _pending_ [EventType.SESSION_START] event for a book.
     *
     * Synced (SYNCED) session starts are left untouched.
     */
    suspend fun cancelPendingSessionStart(bookId: Int) {
        // Only PENDING_SYNC starts are candidates, so a start that has already synced is never
        // deleted here. The lookup uses the bookId argument as given, with no apiId substitution.
        // If nothing is pending, maxByOrNull yields null and the method returns without deleting
        // or logging.
        val pendingSessionStarts = eventRepository.getEventsByTypeForBook(bookId, EventType.SESSION_START)
            .filter { it.syncStatus == SyncStatus.PENDING_SYNC }

        // Cancel the latest pending one only.
        val latest = pendingSessionStarts.maxByOrNull { it.timestampMs } ?: return
        // Exactly one event is removed, the one with the greatest timestampMs. If several are
        // pending, the older ones stay queued. On equal timestamps, maxByOrNull keeps the first in
        // the repository's order.
        eventRepository.deleteEventById(latest.id)
        // The log line is written only after a deletion has happened.
        Napier.d("Cancelled pending SESSION_START ${latest.id} for book $bookId", tag = "EventSyncManager")
    }

    /**
     * Queue a session end event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Current position in milliseconds
     * @param sessionDurationMs Actual time elapsed during session
     * @param adjustedDurationMs Time weighted by playback speed
     * @param playbackSpeed Playback speed during session
     * @param pauseCount Number of pauses during session
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for denormalized metadata (optional)
     */
    suspend fun queueSessionEnd(
        bookId: Int,
        positionMs: Long,
        sessionDurationMs: Long,
        adjustedDurationMs: Long,
        playbackSpeed: Float,
        pauseCount: Int,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // Both durations and the pause count are stored as given. Nothing here checks that
        // adjustedDurationMs agrees with sessionDurationMs and playbackSpeed.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.SESSION_END,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forSessionEnd(
                sessionDurationMs = sessionDurationMs,
                adjustedDurationMs = adjustedDurationMs,
                playbackSpeed = playbackSpeed,
                pauseCount = pauseCount,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a book start event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param bookPath Full path for folder fallback
     * @param book Book model for metadata
     */
    suspend fun queueBookStart(
        bookId: Int,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // The position is always 0, wherever playback actually is. Book-level metadata is carried
        // without playback fields.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_START,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = 0,
            metadata = EventMetadata(
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a book finish event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Position at completion
     * @param completionCount Which completion this is
     * @param bookPath Full path for folder fallback
     * @param book Book model for metadata
     */
    suspend fun queueBookFinish(
        bookId: Int,
        positionMs: Long,
        completionCount: Int = 1,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // completionCount defaults to 1 and is stored exactly as passed. Nothing here checks it
        // against earlier finishes.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_FINISH,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forBookFinish(
                completionCount = completionCount,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a mark-complete event (manual completion).
     *
     * @param bookId Book identifier (apiId preferred)
     * @param completionCount Which completion this is
     * @param bookPath Full path for folder fallback
     * @param book Book model for metadata
     */
    suspend fun queueBookMarkComplete(
        bookId: Int,
        completionCount: Int = 1,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // The position is fixed at 0 because a manual completion is not tied to a playback point.
        // queueBookFinish, by contrast, stores the real position.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_MARK_COMPLETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = 0,
            metadata = EventMetadata.forManualCompletion(
                completionCount = completionCount,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue an unmark-complete event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param bookPath Full path for folder fallback
     * @param book Book model for metadata
     */
    suspend fun queueBookUnmarkComplete(
        bookId: Int,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // Plain EventMetadata is used with no completion count. The position is 0, as with the
        // other book-level events.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_UNMARK_COMPLETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = 0,
            metadata = EventMetadata(
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a bookmark create event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Bookmark position in milliseconds
     * @param bookmarkId Local bookmark ID
     * @param note Bookmark note (optional)
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for metadata (optional)
     */
    suspend fun queueBookmarkCreate(
        bookId: Int,
        positionMs: Long,
        bookmarkId: String,
        note: String? = null,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // bookmarkId is the local bookmark ID, carried in metadata. The event's own id comes from
        // generateId and is unrelated to it.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOKMARK_CREATE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forBookmark(
                bookmarkId = bookmarkId,
                note = note,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a bookmark delete event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param positionMs Bookmark position in milliseconds
     * @param bookmarkId Local bookmark ID
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for metadata (optional)
     */
    suspend fun queueBookmarkDelete(
        bookId: Int,
        positionMs: Long,
        bookmarkId: String,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // The note is not passed, so forBookmark's default for it applies. positionMs is whatever
        // the caller supplies for the bookmark.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOKMARK_DELETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forBookmark(
                bookmarkId = bookmarkId,
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

    /**
     * Queue a seek event.
     *
     * @param bookId Book identifier (apiId preferred)
     * @param fromPositionMs Position before seek
     * @param toPositionMs Position after seek
     * @param bookPath Full path for folder fallback (optional)
     * @param book Book model for metadata (optional)
     */
    suspend fun queueSeek(
        bookId: Int,
        fromPositionMs: Long,
        toPositionMs: Long,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // positionMs stores toPositionMs, the position after the seek.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.SEEK,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = toPositionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                bookTitle = book?.title,
                bookAuthor = book?.author,
                seriesName = book?.series,
                seriesPosition = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.currentTimezone,
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
    }

}
