package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime

// Builds listening events for playback, download, book state and settings changes,
// and queues them.
class EventSyncManager(
    private val deviceIdProvider: DeviceIdProvider
) : SyncStatusProvider {

    /**
     * Queue a book load event.
     *
     * @param bookId The book ID, used when the book has no apiId
     * @param positionMs The position being loaded
     * @param bookPath Path of the book
     * @param book Optional Book for rich metadata in the event
     */
    suspend fun queueBookLoad(
        bookId: Int,
        positionMs: Long,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // The event's bookId is the Book's apiId when a Book with a non-null apiId is given, and
        // the bookId argument otherwise. The same book can therefore be reported under either id,
        // depending on what the caller passes.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_LOAD,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // The timestamp, device id and timezone are all read while the event is built, before
        // queueEvent runs. They reflect the moment of this call, not any later handling of the
        // queue.
        queueEvent(event)
    }

    /**
     * Queue a download start event.
     *
     * @param bookId The book ID, used when the book has no apiId
     * @param bookPath Path of the book
     * @param book Optional Book for rich metadata in the event
     */
    suspend fun queueDownloadStart(bookId: Int, bookPath: String? = null, book: Book? = null) {
        // Download events carry no playback position, so positionMs is always 0.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.DOWNLOAD_START,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a download complete event.
     *
     * @param bookId The book ID, used when the book has no apiId
     * @param bookPath Path of the book
     * @param book Optional Book for rich metadata in the event
     */
    suspend fun queueDownloadComplete(bookId: Int, bookPath: String? = null, book: Book? = null) {
        // As with download start, positionMs is fixed at 0.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.DOWNLOAD_COMPLETE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a skin change event.
     */
    suspend fun queueSkinChange(skinId: String) {
        // Every device-level event shares bookId 0 and positionMs 0. Only eventType separates
        // these events from one another.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.SKIN_CHANGE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata.forSkinChange(skinId),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a theme change event.
     */
    suspend fun queueThemeChange(themeId: String) {
        // The timezone is captured per event. Events from one session can carry different zones if
        // the device zone changes between calls.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.THEME_CHANGE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata.forThemeChange(themeId),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // Every event is created as PENDING_SYNC, and nothing in this class changes that status
        // afterwards.
        queueEvent(event)
    }

    /**
     * Queue an app open event.
     */
    suspend fun queueAppOpen(platform: String) {
        // platform goes into the metadata as given. No check here rejects an empty or repeated
        // value.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.APP_OPEN,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata.forAppOpen(platform),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a book start event.
     */
    suspend fun queueBookStart(bookId: Int, positionMs: Long = 0L, bookPath: String? = null, book: Book? = null) {
        // positionMs defaults to 0. A start without a position is therefore recorded at the
        // beginning of the book.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_START,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // generateId is called for every event, and nothing here skips a repeat call with the same
        // arguments. Repeated calls each queue their own event.
        queueEvent(event)
    }

    /**
     * Queue a book finish event.
     */
    suspend fun queueBookFinish(bookId: Int, positionMs: Long, bookPath: String? = null, book: Book? = null) {
        // positionMs is passed as given. Nothing here checks it against the book's length.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_FINISH,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a speed change event.
     */
    suspend fun queueSpeedChange(bookId: Int, positionMs: Long, playbackSpeed: Float, bookPath: String? = null, book: Book? = null) {
        // Speed changes go through forPlayback with only the speed set. Chapter fields stay at
        // whatever defaults forPlayback gives them.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.SPEED_CHANGE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue an equalizer settings change event.
     */
    suspend fun queueEqChanged(bookId: Int, positionMs: Long, equalizerSettings: EqualizerSettings, bookPath: String? = null, book: Book? = null) {
        // Only title and author reach the metadata here. Unlike the book and playback events, the
        // Book's series and seriesNumber are not passed.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.EQ_CHANGED,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forEqChanged(
                equalizerSettings = equalizerSettings,
                bookPath = bookPath,
                title = book?.title,
                author = book?.author
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a voice boost change event.
     */
    suspend fun queueVoiceBoostChanged(bookId: Int, positionMs: Long, voiceBoost: Int, bookPath: String? = null, book: Book? = null) {
        // As with the equalizer event, series and seriesNumber are left out of the metadata.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.VOICE_BOOST_CHANGED,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forVoiceBoostChanged(
                voiceBoost = voiceBoost,
                bookPath = bookPath,
                title = book?.title,
                author = book?.author
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // Voice boost is passed as an Int without range checks. The value the caller supplies is
        // the value queued.
        queueEvent(event)
    }

    /**
     * Queue a default settings changed event.
     * These are global defaults (not per-book).
     */
    suspend fun queueDefaultSettingsChanged(
        defaultPlaybackSpeed: Float? = null,
        defaultEqualizerSettings: EqualizerSettings? = null,
        defaultVoiceBoost: Int? = null
    ) {
        // Every argument defaults to null. A call with no arguments still queues an event, and all
        // of its default-settings fields are null.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.DEFAULT_SETTINGS_CHANGED,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata.forDefaultSettingsChanged(
                defaultPlaybackSpeed = defaultPlaybackSpeed,
                defaultEqualizerSettings = defaultEqualizerSettings,
                defaultVoiceBoost = defaultVoiceBoost
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // This event records global defaults. It has no position or book, so bookId and positionMs
        // stay at 0.
        queueEvent(event)
    }

    /**
     * Queue a chapter change event.
     */
    suspend fun queueChapterChange(
        bookId: Int,
        positionMs: Long,
        chapterIndex: Int,
        chapterName: String?,
        playbackSpeed: Float,
        bookPath: String? = null,
        book: Book? = null
    ) {
        // chapterName may be null, but chapterIndex and playbackSpeed are always written. Each
        // chapter change thus records the speed in effect at that moment.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.CHAPTER_CHANGE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                chapterIndex = chapterIndex,
                chapterName = chapterName,
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        // The event is fully built before queueEvent suspends. Every field reflects the state at
        // the time of the call.
        queueEvent(event)
    }

    /**
     * Queue a book mark complete event.
     */
    suspend fun queueBookMarkComplete(bookId: Int, positionMs: Long, bookPath: String? = null, book: Book? = null) {
        // Marking complete builds its metadata with forManualCompletion. Unmarking uses the plain
        // EventMetadata constructor instead.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_MARK_COMPLETE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forManualCompletion(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    /**
     * Queue a book unmark complete event.
     */
    suspend fun queueBookUnmarkComplete(bookId: Int, positionMs: Long, bookPath: String? = null, book: Book? = null) {
        // The metadata has the same shape as a book load, not the manual-completion form used when
        // marking.
        val event = ListeningEvent(
            eventId = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_UNMARK_COMPLETE,
            timestamp = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                title = book?.title,
                author = book?.author,
                series = book?.series,
                seriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }
}
