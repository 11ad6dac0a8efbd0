package com.draroren.librarian.domain.sync

import com.draroren.librarian.badges.NotifyingBadgeV2Service
import com.draroren.librarian.badges.SessionSummary
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BadgeEarnedDto
import com.draroren.librarian.data.remote.dto.ListeningEventDto
import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.data.remote.dto.SyncMessageSummaryDto
import com.draroren.librarian.data.remote.dto.SyncNotificationSummaryDto
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import com.draroren.librarian.domain.backend.draroren.DraroRenLiteBackend
import com.draroren.librarian.domain.backend.draroren.DraroRenServerBackend
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventOrigin
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The optional collaborators default to null and the lightweight provider factory defaults to an
 * empty list, so the manager can be built with only the required repositories and services.
 */
class EventSyncManager(
    private val eventRepository: EventRepository,
    private val eventJsonManager: EventJsonManager,
    private val bookApi: BookApi,
    private val deviceIdProvider: DeviceIdProvider,
    private val settingsManager: SettingsManager,
    private val networkStatusManager: NetworkStatusManager,
    private val bookRepository: BookRepository,
    private val badgeEventBus: BadgeEventBus? = null,
    private val lightweightProviderFactory: () -> List<SyncProvider> = { emptyList() },
    private val backendManager: BackendManager? = null,
    private val blockRepository: BlockRepository? = null,
    private val bookListRepository: BookListRepository? = null,
    private val pendingContributionsManager: PendingContributionsManager? = null,
    private val communityRepository: CommunityRepository? = null,
    private val messageRepository: MessageRepository? = null,
    private val badgeV2Service: NotifyingBadgeV2Service? = null,
) : SyncStatusProvider {
    companion object {
        private const val TAG = "EventSyncManager"
        private const val BATCH_SIZE = 100
        private const val MAX_PUSH_BATCHES_PER_SYNC = 10

        private const val BASE_INTERVAL_MS = 30_000L        // 30 seconds base
        private const val FLUSH_DEBOUNCE_MS = 10_000L       // 10 second debounce for batching
        private const val MAX_BACKOFF_MS = 300_000L         // 5 minutes max backoff
        /**
         * With the 30 s base, four doublings give 30,000 × 16 = 480,000 ms. That exceeds
         * MAX_BACKOFF_MS, so the 5-minute cap is what actually limits the delay.
         */
        private const val MAX_BACKOFF_SHIFTS = 4            // Cap exponent to avoid huge shifts
        /**
         * 30 days is 2,592,000,000 ms, which is already above Int.MAX_VALUE, so the 30L keeps the
         * multiplication from overflowing Int.
         */
        private const val THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000
        private const val CURSOR_OVERLAP_MS = 60_000L      // 1-minute overlap
        private const val FIRST_SYNC_WINDOW_MS = 30L * 24 * 60 * 60 * 1000 // 30 days
        private const val MAX_BATCHES_PER_SYNC = 10 // Prevent infinite loop
        private const val AB_LIBRARIAN_SERVER_ID = "draroren_server"
        /** Minimum interval between list/block pull cycles (5 minutes). */
        private const val SERVER_PULL_INTERVAL_MS = 5 * 60 * 1000L
        /**
         * 30 minutes, in milliseconds (1_800_000).
         */
        private const val LIGHTWEIGHT_STATS_ONLY_PUSH_MS = 30 * 60_000L
        /**
         * 86,400,000 ms.
         */
        private const val ONE_DAY_MS = 24L * 60 * 60 * 1000
        /** 400 days. */
        private const val EVENT_RETENTION_MS = 400L * ONE_DAY_MS
        private const val BASELINE_POLL_INTERVAL_MS = 30_000L
        private const val SHORT_POLL_INTERVAL_MS = 10_000L
        private const val HEALTH_CHECK_INTERVAL_MS = 5_000L
        private const val PRUNE_BATCH_SIZE = 500
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is 6 hours.
         */
        private const val PRUNE_INTERVAL_MS = 6 * 60 * 60 * 1000L
        /**
         * Synced events older than 24 hours (86,400,000 ms) may be pruned.
         */
        private const val SYNCED_EVENT_RETENTION_MS = 24 * 60 * 60 * 1000L
        private const val EVENT_TYPE_ANNOTATION_HIGHLIGHT = "annotation:highlight"

        private const val LEGACY_SERVER_BACKEND_ID = "draroren_server"

        // Third-party progress sync rate limit (5 min between cycles)
        private const val THIRD_PARTY_PROGRESS_SYNC_MIN_INTERVAL_MS = 5L * 60 * 1000

        // Lists/blocks pull rate limit (5 min between pulls)
        private const val LISTS_BLOCKS_PULL_MIN_INTERVAL_MS = 5L * 60 * 1000

        // Stats-only push to lightweight providers: at most once per 30 minutes per provider
        private const val LIGHTWEIGHT_STATS_ONLY_PUSH_INTERVAL_MS = 30L * 60 * 1000

        // Event retention: keep a 400-day window and check at most once a day
        private const val EVENT_RETENTION_MAX_AGE_MS = 400L * 24 * 60 * 60 * 1000
        /**
         * The L suffix keeps these products in Long. 400 days is 34,560,000,000 ms, far beyond
         * Int.MAX_VALUE (2,147,483,647).
         */
        private const val EVENT_RETENTION_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

        // Event types that trigger an immediate flush to server
        private val IMMEDIATE_FLUSH_TYPES = setOf(
            EventType.PLAY_PAUSE,
            EventType.SESSION_START,
            EventType.SESSION_END,
            EventType.BOOK_FINISH,
            EventType.BOOK_MARK_COMPLETE,
            EventType.BOOKMARK_CREATE,
            EventType.BOOKMARK_DELETE,
        )

        // Event types that trigger a DEBOUNCED flush (batches rapid-fire events)
        private val DEBOUNCED_FLUSH_TYPES = setOf(
            EventType.SESSION_START,
        )

        // Event types whose position field is always persisted
        private val POSITION_CARRYING_TYPES = setOf(
            EventType.PLAY_START,
            EventType.PLAY_PAUSE,
            EventType.PLAY_RESUME,
            EventType.PLAY_STOP,
            EventType.SESSION_START,
            EventType.SESSION_END,
            EventType.BOOK_FINISH,
        )

        // Event types that trigger progress PUT to server
        private val PROGRESS_UPDATE_TYPES = setOf(
            EventType.PLAY_PAUSE,
            EventType.PLAY_STOP,
            EventType.SESSION_END,
            EventType.BOOK_FINISH,
        )
    }

    // Use SupervisorJob so one child failure doesn't cancel the others
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var isStarted = false
    private var periodicSyncJob: Job? = null
    private var networkStatusJob: Job? = null

    // Starts as Idle. Callers only see the read-only StateFlow.
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    // With no replay, a collector that subscribes later never sees earlier positions. The 16 extra
    // slots let emissions succeed without suspending while collectors lag.
    private val _remotePositionUpdates = MutableSharedFlow<DevicePosition>(replay = 0, extraBufferCapacity = 16)
    val remotePositionUpdates: SharedFlow<DevicePosition> = _remotePositionUpdates.asSharedFlow()

    private val _syncConflicts = MutableSharedFlow<SyncConflict>(replay = 0, extraBufferCapacity = 16)
    val syncConflicts: SharedFlow<SyncConflict> = _syncConflicts.asSharedFlow()

    // Bookmarks get a larger buffer (64) than positions or conflicts, so more of them can queue
    // while collectors lag.
    private val _remoteBookmarks = MutableSharedFlow<SyncBookmark>(replay = 0, extraBufferCapacity = 64)
    val remoteBookmarks: SharedFlow<SyncBookmark> = _remoteBookmarks.asSharedFlow()

    // Mutex to prevent overlapping sync cycles
    private val syncMutex = Mutex()

    var hasPendingData = false

    private val isPlaybackActive = MutableStateFlow(false)

    // Exponential backoff state
    var consecutiveFailures = 0
    private var lastFullSyncAtMs = 0L

    // Rate limit for lists/blocks pull
    private var lastListsBlocksPullAtMs = 0L

    // Rate limit for third-party progress push
    private var lastThirdPartyProgressSyncAtMs = 0L

    // Last stats-only push time per lightweight provider
    private val lastLightweightStatsOnlyPushAtMs = mutableMapOf<String, Long>()

    private var flushDebounceJob: Job? = null

    // Timestamp of the last event-retention prune; 0 = never run
    private var lastEventRetentionAtMs = 0L

    private var needsFullRepull = false

    // Forwards straight to EventJsonManager; this class keeps no state for it.
    fun setEventPersistenceSuspended(suspended: Boolean) {
        eventJsonManager.setWritesSuspended(suspended)
    }

    /**
     * Closes orphaned sessions in the background; failures are logged and swallowed.
     */
    fun closeOrphanedSessionsAsync() {
        // Returns at once. The work runs on Dispatchers.Default under the SupervisorJob, so a
        // failure here cannot cancel other jobs in this scope.
        scope.launch {
            try {
                val detector = OrphanedSessionDetector(eventRepository)
                // The cutoff time is read when the coroutine runs, not when this method is called.
                detector.closeOrphanedSessions(PlatformTime.currentTimeMillis())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("closeOrphanedSessionsAsync failed: ${e.message}", tag = TAG)
            }
        }
    }

    
    
    // ── Lifecycle ──────────────────────────────────────────────────

    fun start() {
        // Repeated start() calls return here, so the jobs and collectors are never launched twice.
        if (isStarted) return
        isStarted = true
        
        eventJsonManager.start()

        // Close sessions left open by an earlier run.
        scope.launch {
            try {
                OrphanedSessionDetector(eventRepository).closeOrphanedSessions(
                    com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is itself an Exception, so it is rethrown first to keep
                // the generic catch below from swallowing scope cancellation.
                throw e
            } catch (e: Exception) {
                Napier.e("Startup closeOrphanedSessions failed", e, "EventSyncManager")
            }
        }

        // Restore pending events, then sync contributions in the same coroutine.
        scope.launch {
            try {
            val pending = eventRepository.getPendingSyncEvents()
            val failed = eventRepository.getFailedSyncEvents()
            if (pending.isNotEmpty() || failed.isNotEmpty()) {
                // Reset FAILED events back to PENDING_SYNC so they are retried
                failed.forEach { eventRepository.updateSyncStatus(it.id, SyncStatus.PENDING_SYNC) }
                hasPendingData = true
                Napier.i("Restored ${pending.size} pending + ${failed.size} failed events from DB", tag = "EventSyncManager")
            }
            if (networkStatusManager.isConnected() && hasPendingData) {
                // Capture timestamp so the guard below can detect a full sync
                // that completed while we were delaying.
                val startupSyncScheduledAtMs =
                    com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                delay(5000L)
                // If performFullSync() completed during our delay, skip the startup sync.
                if (lastFullSyncAtMs >= startupSyncScheduledAtMs) {
                    Napier.d("Skipping startup sync - a full sync already completed since start()", tag = "EventSyncManager")
                } else {
                    performFullSync()
                }
            }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Startup pending-event restore failed", e, "EventSyncManager")
            }
            // Always sync contributions on startup if connected (regardless of pending count)
            if (networkStatusManager.isConnected()) {
                syncContributionsIfNeeded()
            }
        }

        // Reconcile local progress from stored events
        scope.launch {
            try {
                reconcileProgressFromEvents()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("reconcileProgressFromEvents failed", e, "EventSyncManager")
            }
        }

        // Migrate per-backend sync cursors; failures are logged, cancellation is rethrown.
        scope.launch {
            try {
                migratePerBackendCursors()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("migratePerBackendCursors failed", e, "EventSyncManager")
            }
        }

        // Start periodic sync loop with exponential backoff on consecutive failures.
        // Base interval: 30 s. Backoff: min(30s * 2^n, 5min) where n = consecutiveFailures.
        periodicSyncJob = scope.launch {
            // isStarted is only checked after each delay, so the loop notices a change no sooner
            // than the end of the current wait.
            while (isStarted) {
                // With n capped at 4 the backoff runs 60 s, 120 s, 240 s, then 300 s for every n
                // of 4 or more, because 30 s × 16 = 480 s is clamped to 300 s.
                val backoffMs = if (consecutiveFailures > 0) {
                    val shift = consecutiveFailures.coerceAtMost(MAX_BACKOFF_SHIFTS) // cap shift to avoid Long overflow
                    (BASE_INTERVAL_MS * (1L shl shift))
                        .coerceAtMost(MAX_BACKOFF_MS)
                } else {
                    BASE_INTERVAL_MS
                }
                // The delay comes before the first check, so the first periodic sync happens at
                // least 30 s after start().
                delay(backoffMs)
                val shouldSync = networkStatusManager.isConnected() &&
                    shouldRunPeriodicSync(isPlaybackActive.value)
                if (shouldSync) {
                    try {
                        performFullSync()
                    } catch (e: Exception) {
                        // The periodic loop keeps running after a failed sync.
                    }
                }
            }
        }
        
        // Observe network status changes
        networkStatusJob = scope.launch {
            networkStatusManager.networkStatus.collect(NetworkStatusCollector(this@EventSyncManager))
        }
        
        Napier.d("EventSyncManager started", tag = "EventSyncManager")
    }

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
            delay(FLUSH_DEBOUNCE_MS)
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber,
                listeningDurationMs = listeningDurationMs
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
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
     * @param sessionDurationMs Book time listened during the session
     * @param adjustedDurationMs That time adjusted for playback speed: the wall-clock time listened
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
        // The local badge engine counts each ended session.
        badgeV2Service?.onSessionEnded(
            SessionSummary(event.bookId, event.timestampMs - adjustedDurationMs, event.timestampMs, adjustedDurationMs, playbackSpeed)
        )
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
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
        bookPath: String? = null,
        book: Book? = null,
        completionCount: Int = 1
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
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )

        queueEvent(event)
        badgeV2Service?.onBookFinished(event.timestampMs)
    }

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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_LOAD,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.DOWNLOAD_START,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.DOWNLOAD_COMPLETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = 0L,
            metadata = EventMetadata(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
            id = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.SKIN_CHANGE,
            timestampMs = PlatformTime.currentTimeMillis(),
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
            id = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.THEME_CHANGE,
            timestampMs = PlatformTime.currentTimeMillis(),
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
            id = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.APP_OPEN,
            timestampMs = PlatformTime.currentTimeMillis(),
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_START,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
     * Queue a speed change event.
     */
    suspend fun queueSpeedChange(bookId: Int, positionMs: Long, playbackSpeed: Float, bookPath: String? = null, book: Book? = null) {
        // Speed changes go through forPlayback with only the speed set. Chapter fields stay at
        // whatever defaults forPlayback gives them.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.SPEED_CHANGE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.EQ_CHANGED,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forEqChanged(
                equalizerSettings = equalizerSettings,
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.VOICE_BOOST_CHANGED,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forVoiceBoostChanged(
                voiceBoost = voiceBoost,
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author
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
            id = ListeningEvent.generateId(),
            bookId = 0,  // Device-level event, not book-specific
            eventType = EventType.DEFAULT_SETTINGS_CHANGED,
            timestampMs = PlatformTime.currentTimeMillis(),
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.CHAPTER_CHANGE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forPlayback(
                playbackSpeed = playbackSpeed,
                chapterIndex = chapterIndex,
                chapterName = chapterName,
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_MARK_COMPLETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata.forManualCompletion(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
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
    suspend fun queueBookUnmarkComplete(bookId: Int, positionMs: Long = 0L, bookPath: String? = null, book: Book? = null) {
        // The metadata has the same shape as a book load, not the manual-completion form used when
        // marking.
        val event = ListeningEvent(
            id = ListeningEvent.generateId(),
            bookId = book?.apiId ?: bookId,
            eventType = EventType.BOOK_UNMARK_COMPLETE,
            timestampMs = PlatformTime.currentTimeMillis(),
            positionMs = positionMs,
            metadata = EventMetadata(
                bookPath = bookPath,
                fallbackTitle = book?.title,
                fallbackAuthor = book?.author,
                fallbackSeries = book?.series,
                fallbackSeriesNumber = book?.seriesNumber
            ),
            deviceId = deviceIdProvider.getDeviceId(),
            timezone = PlatformTime.getCurrentTimezone(),
            syncStatus = SyncStatus.PENDING_SYNC
        )
        queueEvent(event)
    }

    suspend fun performFullSync() {
        if (syncMutex.isLocked) {
            Napier.d("Sync already in progress, waiting for it to finish", tag = "EventSyncManager")
            // A caller arriving mid-sync waits for that pass to finish, then runs its own pass
            // only if events were queued in the meantime.
            syncMutex.withLock { }
            if (!hasPendingEvents()) return
        }
        syncMutex.withLock {
        // Check network before starting sync
        val isConnected = networkStatusManager.isConnected()
        // Returning here releases the lock and leaves the sync state unchanged.
        if (!isConnected) {
            Napier.d("Skipping sync - no network connection", tag = "EventSyncManager")
            return
        }

        try {
            _syncState.value = SyncState.Syncing
            // Set at the start, so a failed pass still counts as the latest attempt.
            lastFullSyncAtMs = PlatformTime.currentTimeMillis()

            syncContributionsIfNeeded()

            val serverTarget = serverSyncTarget()
            // Runs before the server-target check, so third-party progress syncs even when no
            // server backend is connected.
            performThirdPartyProgressSync()

            if (serverTarget == null) {
                Napier.d("Skipping server event sync - no Draroren Server/Lite sync backend is connected", tag = "EventSyncManager")
                performLightweightSync(force = false)
                _syncState.value = SyncState.Idle
                return
            }

            val serverBackendId = serverTarget.backendId
            val currentCursor = getEventSyncCursor(serverBackendId)

            // Handle forced resync
            val effectiveCursor = if (needsFullRepull) {
                Napier.w(
                    "Full re-pull: resetting cursor from $currentCursor to 0",
                    tag = "EventSyncManager",
                )
                needsFullRepull = false
                // The flag is cleared and cursor 0 is stored before pushing or pulling, so if this
                // pass fails the next one still starts from 0 without repeating the re-pull
                // request.
                updateEventSyncCursor(serverBackendId, 0)
                0L
            } else {
                currentCursor
            }

            // Push pending events to server
            val pushed = pushPendingEvents(
                syncCursor = effectiveCursor,
                apiBaseUrlOverride = serverTarget.apiBaseUrlOverride,
                authTokenOverride = serverTarget.authTokenOverride,
            )

            // Pull remote events from server
            val pulled = pullRemoteEvents(
                syncBackendId = serverBackendId,
                syncCursor = effectiveCursor,
                apiBaseUrlOverride = serverTarget.apiBaseUrlOverride,
                authTokenOverride = serverTarget.authTokenOverride,
            )

            // Lists and blocks sync only for the full server type, matched either by its fixed id
            // or by its configured type.
            if (serverBackendId == "draroren_server" ||
                backendManager?.getConfig(serverBackendId)?.type == BackendType.DRAROREN_SERVER
            ) {
                syncListsAndBlocks()
            }
            consecutiveFailures = 0
            _syncState.value = SyncState.Idle
            Napier.i("Full sync complete: pushed $pushed, pulled $pulled events", tag = "EventSyncManager")

            logAdditionalSyncSources()
            // Runs after the state is set to Idle, so an error here still turns the state into
            // Error.
            pruneOldSyncedEventsIfDue()
        } catch (e: CancellationException) {
            _syncState.value = SyncState.Idle
            throw e
        } catch (e: Exception) {
            // The count resets only after a successful server pass, so it tracks consecutive
            // failed passes.
            consecutiveFailures++
            _syncState.value = SyncState.Error(UserErrors.message(e))
            Napier.e("Full sync failed", e, tag = "EventSyncManager")
        }
        } // end syncMutex.withLock
    }

    private suspend fun pruneOldSyncedEventsIfDue() {
        val now = PlatformTime.currentTimeMillis()
        if (now - lastEventRetentionAtMs < ONE_DAY_MS) return
        // The stamp is set before deleting, so a failed pass is not retried until a day later; the
        // first call always runs because the stamp starts at 0.
        lastEventRetentionAtMs = now

        try {
            eventRepository.deleteSyncedEventsOlderThan(now - EVENT_RETENTION_MS)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Napier.w("Event retention pass failed", e, tag = "EventSyncManager")
        }
    }

    suspend fun syncContributionsIfNeeded() {
        val manager = pendingContributionsManager ?: return
        if (!manager.hasServerSyncWork()) return
        // Uploads run before the status refresh.
        manager.syncPendingUploads()
        manager.syncContributionStatuses()
    }


    /**
     * The lightweight-provider sync step: for each configured [SyncProvider],
     * ingest remote history rows we haven't seen (by ID) and apply pulled [BookStats] snapshots,
     * then push whatever local events are newer than that provider's push cursor.
     */
    suspend fun performLightweightSync(force: Boolean): LightweightSyncReport {
        // A forced sync runs even when auto sync is off.
        if (!force && !settingsManager.settings.value.autoSync) {
            Napier.d("Skipping lightweight sync - auto sync is turned off", tag = TAG)
            return LightweightSyncReport()
        }
        val providers = lightweightProviderFactory()
        if (providers.isEmpty()) return LightweightSyncReport()
        var ingested = 0
        var pushed = 0
        val errors = mutableListOf<String>()
        providers.forEach { provider ->
            if (!provider.isConfigured) return@forEach
            var providerIngested = 0
            try {
                val settings = settingsManager.settings.value
                // Without a cursor of its own, a provider starts from the shared local-folder
                // cursor.
                val pullCursor =
                    settings.lightweightSyncPullCursors[provider.id]
                        ?: settings.localFolderSyncPullCursor
                val pushCursor =
                    settings.lightweightSyncPushCursors[provider.id]
                        ?: settings.localFolderSyncPushCursor
                // Start the pull one minute before the stored cursor.
                val pull = provider.pull((pullCursor - CURSOR_OVERLAP_MS).coerceAtLeast(0L))
                pull.error?.let { errors.add("${provider.displayName}: $it") }
                // The one-minute overlap re-fetches events already stored, so rows whose ID exists
                // are skipped. A cursor of 30_000 pulls from 0.
                pull.events.forEach { event ->
                    if (eventRepository.eventExists(event.id)) return@forEach
                    eventRepository.insertEvent(event.withSyncStatus(SyncStatus.SYNCED).copy(origin = EventOrigin.REMOTE))
                    ingested += 1
                    providerIngested += 1
                }
                var statsApplied = 0
                pull.bookStats.forEach { remote ->
                    val localBook = bookRepository.getBook(remote.bookId).getOrNull() ?: return@forEach
                    val remoteTimestamp = remote.lastProgressAtEpochMs ?: return@forEach
                    // Remote stats apply only when strictly newer than local playback. A book
                    // never played counts as 0.
                    if (remoteTimestamp <= (localBook.lastPlayedAt ?: 0L)) {
                        return@forEach
                    }
                    bookRepository.updateProgressFromRemote(
                        bookId = remote.bookId,
                        positionMs = remote.lastPositionMs,
                        currentChapterIndex = localBook.currentChapterIndex,
                        isFinished = remote.isFinished,
                        playedAtMs = remoteTimestamp,
                    )
                    statsApplied += 1
                }
                val nextPullCursor =
                    nextLightweightSyncPullCursor(
                        currentCursorMs = pullCursor,
                        maxFileTimestampMs = pull.maxFileTimestampMs,
                    )
                if (nextPullCursor != pullCursor) {
                    settingsManager.updateLightweightSyncPullCursors(
                        settings.lightweightSyncPullCursors + (provider.id to nextPullCursor),
                    )
                }
                if (providerIngested > 0 || statsApplied > 0) {
                    Napier.i(
                        "LightweightSync [${provider.id}]: ingested $providerIngested new events, applied $statsApplied book stats",
                        tag = TAG,
                    )
                }
                // The push cursor holds the newest timestamp already pushed, so adding 1 skips
                // that event. A cursor of 1_000 pushes events from 1_001 on.
                val toPush = eventRepository.getEventsSince(pushCursor + 1)
                val statsToPush = bookRepository.getSyncBookStats()
                val nowMs = PlatformTime.currentTimeMillis()
                // With no new events, book stats alone are pushed at most once per
                // LIGHTWEIGHT_STATS_ONLY_PUSH_MS for each provider.
                val shouldPushStatsOnly =
                    toPush.isEmpty() &&
                        statsToPush.isNotEmpty() &&
                        nowMs - (lastLightweightStatsOnlyPushAtMs[provider.id] ?: 0L) >= LIGHTWEIGHT_STATS_ONLY_PUSH_MS
                if (toPush.isNotEmpty() || shouldPushStatsOnly) {
                    if (toPush.isEmpty()) {
                        // The time is recorded before the push, so a failed stats-only push still
                        // waits the full interval before trying again.
                        lastLightweightStatsOnlyPushAtMs[provider.id] = nowMs
                    }
                    val result = provider.push(toPush, statsToPush)
                    // On failure the push cursor is left alone, so the same events are offered
                    // again on the next run. A failure with a null error adds nothing to the
                    // report.
                    if (result.failed != 0) {
                        result.error?.let {
                            errors.add("${provider.displayName}: $it")
                            Napier.w("LightweightSync [${provider.id}]: push error: $it", tag = TAG)
                        }
                    } else {
                        pushed += result.pushed
                        if (toPush.isNotEmpty()) {
                            // The new cursor is the newest timestamp among the events just pushed.
                            settingsManager.updateLightweightSyncPushCursors(
                                settings.lightweightSyncPushCursors + (provider.id to toPush.maxOf { it.timestampMs }),
                            )
                        }
                        Napier.i(
                            "LightweightSync [${provider.id}]: pushed ${result.pushed} events, ${statsToPush.size} book stats",
                            tag = TAG,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add("${provider.displayName}: ${UserErrors.message(e)}")
                Napier.e("LightweightSync [${provider.id}]: sync failed", e, tag = TAG)
            }
        }
        return LightweightSyncReport(
            eventsIngested = ingested,
            eventsPushed = pushed,
            errors = errors,
        )
    }


    // ── Third-party progress sync (capability-based) ──────────────────────

    private suspend fun performThirdPartyProgressSync() {
        if (!settingsManager.settings.value.autoSync) return
        val now = PlatformTime.currentTimeMillis()
        // 5 * 60 * 1000 = 300000 ms, so this runs at most once every five minutes.
        // The first call always passes because the last-run time starts at 0.
        if (now - lastThirdPartyProgressSyncAtMs < THIRD_PARTY_PROGRESS_SYNC_MIN_INTERVAL_MS) return
        // Stamped before the sync runs, so a failed or partial run still waits the full interval
        // before retrying.
        lastThirdPartyProgressSyncAtMs = now

        performCapabilityProgressSync()
    }

    /**
     * Capability-based progress sync.
     *
     * iterates connectedBackends filtered to [ThirdPartyProgressBackend]
     * implementations and performs a two-way LWW sync for each enabled one:
     *   1. Fetch all book-progress rows belonging to that backend.
     *   2. Call [ThirdPartyProgressBackend.pullProgress] on the batch of
     *      remote IDs.
     *   3. Per book: if remote.lastUpdatedAtEpochMs > local.lastPlayedAtMs,
     *      apply remote position (LWW).
     *   4. Otherwise, if local is newer and the book has a duration, call
     *      [ThirdPartyProgressBackend.pushProgress] to push local state upstream
     *      (honouring [ThirdPartyProgressBackend.isProgressSyncEnabled]
     *      per backend, not the global autoSync flag).
     *
     * If the remote returns nothing for a book we skip the pull and push
     * the local state — first-push case, no special handling needed.
     */
    suspend fun performCapabilityProgressSync() {
        val manager = backendManager ?: return
        val progressBackends = manager.connectedBackends.value
            .filterIsInstance<ThirdPartyProgressBackend>()
            .filter { it.isProgressSyncEnabled }

        for (backend in progressBackends) {
            // Errors are caught per backend, so one failing backend does not stop the others; an
            // error midway skips that backend's remaining books.
            try {
                val books = bookRepository.getBackendBookProgress(backend.id)
                val remoteIds = books.map { it.sourceRemoteId }
                // A failed pull counts as no remote data, so every book with a positive local
                // timestamp and a duration is pushed.
                val remoteMap = backend.pullProgress(remoteIds).getOrElse { emptyMap() }

                var pulled = 0
                var pushed = 0
                for (book in books) {
                    val remote = remoteMap[book.sourceRemoteId]
                    val localTs = book.lastPlayedAtMs
                    // A missing remote entry counts as timestamp 0.
                    val remoteTs = remote?.lastUpdatedAtEpochMs ?: 0L

                    // Equal timestamps neither pull nor push.
                    if (remote != null && remoteTs > localTs) {
                        // Remote is newer (LWW) — apply locally
                        bookRepository.updateProgressFromRemote(
                            bookId = book.bookId,
                            positionMs = remote.positionMs,
                            currentChapterIndex = book.currentChapterIndex,
                            isFinished = remote.isFinished,
                            playedAtMs = remoteTs
                        )
                        pulled++
                    } else if (localTs > remoteTs && book.durationMs > 0L) {
                        // Local is newer (or server has nothing) — push upstream
                        backend.pushProgress(
                            itemId = book.sourceRemoteId,
                            positionMs = book.positionMs,
                            durationMs = book.durationMs,
                            isFinished = book.isFinished
                        )
                        pushed++
                    }
                }
                // Logs only when something changed.
                if (pulled > 0 || pushed > 0) {
                    Napier.i(
                        "ThirdPartyProgressSync [${backend.displayName}]: pulled $pulled, pushed $pushed",
                        tag = "EventSyncManager"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being logged as a sync
                // failure below.
                throw e
            } catch (e: Exception) {
                Napier.e("Third-party progress sync failed for ${backend.displayName}", e, tag = "EventSyncManager")
            }
        }
    }


    /**
     * The flow is cold: each collection reads the repository again and emits exactly one set.
     */
    override fun getUnsyncedSessionStartTimes(): Flow<Set<Long>> = flow {
        val failedEvents = eventRepository.getFailedSyncEvents()
        val pendingEvents = eventRepository.getPendingSyncEvents()
        val allUnsynced = failedEvents + pendingEvents
        // Several unsynced session-start events with the same timestamp collapse into one entry.
        val sessionStartTimes = allUnsynced
            .filter { it.eventType == EventType.SESSION_START }
            .map { it.timestampMs }
            .toSet()
        emit(sessionStartTimes)
    }

    /**
     * Failed events are moved back to PENDING_SYNC before the flush. If the device is offline,
     * they stay pending and no sync runs.
     */
    override suspend fun retrySync() {
        val failedEvents = eventRepository.getFailedSyncEvents()
        failedEvents.forEach { event ->
            eventRepository.updateSyncStatus(event.id, SyncStatus.PENDING_SYNC)
        }
        if (failedEvents.isNotEmpty()) {
            hasPendingData = true
        }
        flushPendingEvents()
    }

    suspend fun flushPendingEvents() {
        if (!networkStatusManager.isConnected()) return
        try {
            performFullSync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to flush pending events", e, tag = "EventSyncManager")
        }
    }

    suspend fun lifecycleFlush() {
        if (!hasPendingData) return
        if (!networkStatusManager.isConnected()) return
        // Skip when another sync already holds the lock.
        if (syncMutex.isLocked) return
        syncMutex.withLock {
            try {
                // Without a sync target, this leaves the lock block early and pushes nothing.
                val target = serverSyncTarget() ?: return@withLock
                val syncCursor = getEventSyncCursor(target.backendId)
                pushPendingEvents(
                    syncCursor = syncCursor,
                    apiBaseUrlOverride = target.apiBaseUrlOverride,
                    authTokenOverride = target.authTokenOverride,
                )
                Napier.d("Lifecycle flush complete", tag = "EventSyncManager")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Lifecycle flush failed", e, tag = "EventSyncManager")
            }
        }
    }


    /**
     * Performs a pull-only sync (no push) of remote events.
     *
     * Does nothing when offline or when there is no server sync target. Runs under
     * [syncMutex] to avoid concurrent syncs; failures other than cancellation are logged.
     */
    suspend fun foregroundPull() {
        // Checked before taking the mutex, so offline calls never wait on another sync.
        if (!networkStatusManager.isConnected()) {
            return
        }
        syncMutex.withLock {
            try {
                val target = serverSyncTarget() ?: return@withLock
                val syncBackendId = target.backendId
                var syncCursor = getEventSyncCursor(syncBackendId)

                // If flag is set from a previous sync, reset cursor to 0 for full re-pull
                if (needsFullRepull) {
                    Napier.w(
                        message = "Foreground pull: full re-pull, resetting cursor from $syncCursor to 0",
                        tag = TAG
                    )
                    syncCursor = 0L
                    needsFullRepull = false
                    // The stored cursor is reset before pulling, so if the pull then fails, the
                    // next pull still starts from 0 even though the flag is already cleared.
                    updateEventSyncCursor(syncBackendId, 0L)
                }

                val totalPulled = pullRemoteEvents(
                    syncBackendId = syncBackendId,
                    syncCursor = syncCursor,
                    apiBaseUrlOverride = target.apiBaseUrlOverride,
                    authTokenOverride = target.authTokenOverride
                )

                if (totalPulled > 0) {
                    Napier.i(
                        message = "Foreground pull: ingested $totalPulled events",
                        tag = TAG
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; the general catch
                // below would otherwise log it as a failed pull.
                throw e
            } catch (e: Exception) {
                Napier.e("Foreground pull failed", e, tag = TAG)
            }
        }
    }

    private suspend fun hasPendingEvents(): Boolean {
        // A limit of 1 is enough to check whether anything is pending.
        val pending = eventRepository.getPendingSyncEventsWithLimit(1)
        return pending.isNotEmpty()
    }

    private suspend fun pushPendingEvents(
        syncCursor: Long,
        apiBaseUrlOverride: String? = null, authTokenOverride: String? = null
    ): Int {
        var totalPushed = 0
        var batches = 0

        while (batches < MAX_BATCHES_PER_SYNC) {
            val pushed = pushPendingEventsBatch(syncCursor, apiBaseUrlOverride, authTokenOverride)
            totalPushed += pushed

            // A batch of fewer than 100 ends the loop. With the 10-batch cap, one call pushes at
            // most 1000 events, e.g. 10 full batches.
            if (pushed < BATCH_SIZE) {
                // Less than full batch, we're done
                break
            }
            batches++
        }

        return totalPushed
    }


    // Pushes one batch of pending listening events, repairing events that lack a device id
    // or timezone first, then marks them synced and handles remote events and badges.
    private suspend fun pushPendingEventsBatch(
        syncCursor: Long,
        apiBaseUrlOverride: String?,
        authTokenOverride: String?
    ): Int {
        // Zero returned means nothing was pending.
        val pending = eventRepository.getPendingSyncEventsWithLimit(BATCH_SIZE)
        if (pending.isEmpty()) {
            hasPendingData = false
            return 0
        }

        val repaired = pending.map { event ->
            if (event.deviceId.isNotBlank() && event.timezone.isNotBlank()) {
                event
            } else {
                event.copy(
                    deviceId = if (event.deviceId.isBlank()) deviceIdProvider.getDeviceId() else event.deviceId,
                    timezone = if (event.timezone.isBlank()) PlatformTime.getCurrentTimezone() else event.timezone
                )
            }
        }
        // Events that were replaced by a repaired copy
        val repairedEvents = repaired.filterIndexed { index, event ->
            event !== pending[index]
        }
        if (repairedEvents.isNotEmpty()) {
            // The repaired copies are stored before the push, so the repair is kept even if the
            // push fails.
            eventRepository.insertEvents(repairedEvents)
            Napier.w("Repaired ${repairedEvents.size} events with missing deviceId/timezone", tag = "EventSyncManager")
        }

        val dtos = repaired.map { it.toDto() }
        Napier.i("Pushing ${dtos.size} events, syncCursor=$syncCursor", tag = "EventSyncManager")
        val request = SyncEventsRequest(events = dtos, lastSyncTimestamp = syncCursor)
        val result = bookApi.syncEvents(request, apiBaseUrlOverride, authTokenOverride)

        if (result.isFailure) {
            Napier.e("Push failed: ${result.exceptionOrNull()?.message}", tag = "EventSyncManager", throwable = result.exceptionOrNull())
            // Throwing leaves the batch unsynced, so the same events are picked up again next
            // time.
            throw result.exceptionOrNull() ?: Exception("Sync failed")
        }

        val response = result.getOrThrow()
        Napier.i("Push response: received=${response.received}, remoteEvents=${response.remoteEvents.size}", tag = "EventSyncManager")
        // Ids come from the original batch, which the repaired copies share since copy() keeps id;
        // marking runs only after a successful push.
        val eventIds = pending.map { it.id }
        val syncedAt = PlatformTime.currentTimeMillis()
        eventRepository.markEventsAsSynced(eventIds, syncedAt)
        // This is rechecked rather than cleared because more than 100 events may have been
        // pending.
        hasPendingData = hasPendingEvents()

        val ingested = ingestRemoteEvents(response.remoteEvents)
        if (ingested > 0) {
            Napier.i("Ingested $ingested remote events from push response", tag = "EventSyncManager")
        }

        notifyBadges(response.badgesEarned)
        return pending.size
    }


    /**
     * Pull remote events from the backend (no local events to push).
     * Pages through the results, then stores the server timestamp as the new sync cursor.
     */
    private suspend fun pullRemoteEvents(
        syncBackendId: String,
        syncCursor: Long,
        apiBaseUrlOverride: String? = null,
        authTokenOverride: String? = null,
    ): Int {
        var totalPulled = 0
        // A zero cursor means no earlier sync, so the first pull reaches back 30 days, or
        // 2,592,000,000 ms.
        var currentSyncAfter = if (syncCursor == 0L) {
            PlatformTime.currentTimeMillis() - FIRST_SYNC_WINDOW_MS
        } else {
            // Stepping back 60 seconds re-requests events near the old cursor, so pages may repeat
            // events already held.
            syncCursor - CURSOR_OVERLAP_MS
        }

        while (true) {
            Napier.i("Pulling remote events, syncAfter=$currentSyncAfter", tag = "EventSyncManager")

            val request = SyncEventsRequest(
                events = emptyList(),
                lastSyncTimestamp = currentSyncAfter,
                syncAfter = currentSyncAfter,
            )

            val responseResult = bookApi.syncEvents(request, apiBaseUrlOverride, authTokenOverride)
            if (responseResult.isFailure) {
                val error = responseResult.exceptionOrNull()
                Napier.e("Pull failed: ${error?.message}", error, tag = "EventSyncManager")
                throw error ?: Exception("Pull failed")
            }

            val response = responseResult.getOrThrow()
            Napier.i(
                "Pull response: remoteEvents=${response.remoteEvents.size}, hasMore=${response.hasMore}",
                tag = "EventSyncManager",
            )

            val insertedCount = ingestRemoteEvents(response.remoteEvents)
            totalPulled += insertedCount
            notifyBadges(response.badgesEarned)
            syncCommunityNotifications(response.notifications)
            syncMessages(response.messages)

            if (!response.hasMore) {
                // The cursor is written only after the final page, so a failure on any page leaves
                // the old cursor and the next run repeats the whole pull.
                updateEventSyncCursor(syncBackendId, response.serverTimestamp)
                break
            }

            // Without a next position from the server, paging resumes from its timestamp.
            currentSyncAfter = response.nextSyncAfter ?: response.serverTimestamp
        }

        return totalPulled
    }


    /**
     * Reconcile local book progress from stored progress events for books that show no progress.
     * Matches books by apiId, then by id, then by contentPath basename, then by title+author
     * as last resort.
     */
    private suspend fun reconcileProgressFromEvents() {
        try {
            val localBooks = bookRepository.getLocalBooks().getOrNull() ?: return
            // Only books at 0ms and unfinished are candidates, so existing progress is never
            // overwritten.
            val booksWithoutProgress = localBooks.filter { it.positionMs == 0L && !it.isFinished }
            if (booksWithoutProgress.isEmpty()) return

            // A failing query for one type counts as no events, so the other types are still used.
            val allPendingEvents = PROGRESS_UPDATE_TYPES.flatMap { type ->
                runCatching { eventRepository.getEventsByType(type) }.getOrDefault(emptyList())
            }
            if (allPendingEvents.isEmpty()) return

            // Find the max position per book across all progress-related events,
            // preserving the best identification hints seen in any event for each book.
            data class BookHint(
                val positionMs: Long,
                val chapterIndex: Int?,
                val bookPath: String?,
                val fallbackTitle: String?,
                val fallbackAuthor: String?,
            )
            val maxPositionByBook = mutableMapOf<Int, BookHint>()
            for (event in allPendingEvents) {
                /**
                 * Zero or negative positions are skipped, so a book with only such events gets no
                 * hint and is left untouched.
                 */
                if (event.positionMs <= 0) continue
                val existing = maxPositionByBook[event.bookId]
                /**
                 * A higher position takes this event's chapterIndex, but path, title and author
                 * keep the earliest non-null value. Events at 5000ms (no path) then 9000ms (path
                 * "a/b") give 9000ms with path "a/b".
                 */
                if (existing == null || event.positionMs > existing.positionMs) {
                    maxPositionByBook[event.bookId] = BookHint(
                        positionMs = event.positionMs,
                        chapterIndex = event.metadata.chapterIndex,
                        bookPath = existing?.bookPath ?: event.metadata.bookPath,
                        fallbackTitle = existing?.fallbackTitle ?: event.metadata.fallbackTitle,
                        fallbackAuthor = existing?.fallbackAuthor ?: event.metadata.fallbackAuthor,
                    )
                } else {
                    // Fill in missing hints from this event even if its position isn't greater
                    if (existing.bookPath == null || existing.fallbackTitle == null) {
                        // Only runs when bookPath or fallbackTitle is still null; a missing author
                        // alone does not trigger a refill.
                        maxPositionByBook[event.bookId] = existing.copy(
                            bookPath = existing.bookPath ?: event.metadata.bookPath,
                            fallbackTitle = existing.fallbackTitle ?: event.metadata.fallbackTitle,
                            fallbackAuthor = existing.fallbackAuthor ?: event.metadata.fallbackAuthor,
                        )
                    }
                }
            }

            var reconciled = 0
            // The key is the event's bookId, tried first as apiId and then as local id.
            for ((apiBookId, hint) in maxPositionByBook) {
                // Extract basename from path
                val hintBasename = hint.bookPath?.trimEnd('/')?.substringAfterLast('/')

                val matchedBook =
                    booksWithoutProgress.find { it.apiId == apiBookId }
                        ?: booksWithoutProgress.find { it.id == apiBookId }
                        ?: (
                            hintBasename
                                ?.let { basename ->
                                    booksWithoutProgress.find {
                                        // Only the last path segment is compared: "/x/Book/" and
                                        // "y/Book" both give "Book".
                                        it.contentPath?.trimEnd('/')?.substringAfterLast('/') == basename
                                    }
                                }
                                ?: hint.fallbackTitle?.let { title ->
                                    booksWithoutProgress.find {
                                        // Title is compared ignoring case; a null author hint
                                        // matches any author.
                                        it.title.equals(title, ignoreCase = true) &&
                                            (
                                                hint.fallbackAuthor == null ||
                                                    it.author.equals(hint.fallbackAuthor, ignoreCase = true)
                                            )
                                    }
                                }
                        )

                if (matchedBook != null) {
                    // isFinished is always false, even when the maximum came from a COMPLETE
                    // event.
                    bookRepository.updateProgress(
                        bookId = matchedBook.id,
                        positionMs = hint.positionMs,
                        currentChapterIndex = hint.chapterIndex,
                        isFinished = false,
                    )
                    Napier.i(
                        "Reconciled progress for '${matchedBook.title}': 0ms → ${hint.positionMs}ms",
                        tag = "EventSyncManager",
                    )
                    reconciled++
                }
            }

            if (reconciled > 0) {
                Napier.i(
                    "Reconciled progress for $reconciled book(s) from local events",
                    tag = "EventSyncManager",
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the coroutine, so it is rethrown before the generic
            // catch below can log and swallow it.
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to reconcile progress from events", e, "EventSyncManager")
        }
    }

    /**
     * Ingest remote events from a server delta response.
     * Returns the number of NEW events inserted.
     *
     * After ingesting, processes side effects based on event type:
     * - position-carrying events → emitted as remote positions.
     * - progress update events → tracked and synced to the local book.
     * - BOOKMARK_CREATE / BOOKMARK_DELETE → emitted as remote bookmarks.
     * - DEFAULT_SETTINGS_CHANGED → remote default settings are applied.
     */
    private suspend fun ingestRemoteEvents(remoteDtos: List<ListeningEventDto>): Int {
        /** Best known position for one remote book. */
        data class BookProgress(
            val apiBookId: Int,
            val positionMs: Long,
            val chapterIndex: Int?,
            val bookPath: String?,
            val fallbackTitle: String?,
            val fallbackAuthor: String?,
            val timestampMs: Long,
        )

        // An empty delta returns 0 without touching either repository.
        if (remoteDtos.isEmpty()) return 0

        // Track the max position seen per book so we only call updateProgressFromRemote
        // once per book instead of overwriting progress for every event.
        val maxPositionByBook = mutableMapOf<String, BookProgress>()

        // Dedup remote events at the exact eventId level.
        val candidateIds = remoteDtos.map { it.id }
        val existingIds: Set<String> = eventRepository.existingEventIds(candidateIds)
        // Events already stored are dropped, so a repeated delta does not repeat positions,
        // bookmarks or settings.
        val newDtos = remoteDtos.filter { it.id !in existingIds }

        // Insert all new events in one batch; fall back to per-event
        // insertion if the batch fails.
        val insertedDtos = if (newDtos.isEmpty()) {
            emptyList()
        } else {
            try {
                eventRepository.insertEvents(newDtos.map { it.toDomain() })
                newDtos
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled sync is not
                // logged as an insert failure and then continued.
                throw e
            } catch (e: Exception) {
                Napier.w("Batch insert of ${newDtos.size} remote events failed, falling back to per-event", e, tag = "EventSyncManager")
                // The fallback keeps only events whose own insert succeeded. Side effects and the
                // returned count then cover stored events only.
                newDtos.filter { dto ->
                    try {
                        eventRepository.insertEvent(dto.toDomain())
                        true
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        Napier.w("Failed to ingest remote event ${dto.id}", ex, tag = "EventSyncManager")
                        false
                    }
                }
            }
        }

        // The count covers inserted events, including those whose side effects later fail.
        var ingested = insertedDtos.size

        // Process side effects on events we actually ingested.
        for (dto in insertedDtos) {
            // Each event's side effects are isolated. One failure is logged and the rest still
            // run, but map tracking for that event may be partial.
            try {
                // Notify playback engine for events that carry a position.
                if (dto.eventType in POSITION_CARRYING_TYPES) {
                    emitRemotePosition(dto)
                }

                // Track max position for progress update events.
                if (dto.eventType in PROGRESS_UPDATE_TYPES && dto.positionMs > 0) {
                    val bookKey = remoteBookKey(dto)
                    val existing = maxPositionByBook[bookKey]
                    // Keeps the event with the highest position per book. On a tie the first one
                    // seen stays. The new entry takes chapter and timestamp from the winning event
                    // but keeps any path, title or author already found.
                    if (existing == null || dto.positionMs > existing.positionMs) {
                        maxPositionByBook[bookKey] = BookProgress(
                            apiBookId = dto.bookId,
                            positionMs = dto.positionMs,
                            chapterIndex = dto.metadata.chapterIndex,
                            bookPath = existing?.bookPath ?: dto.bookPath
                                ?: dto.metadata.bookPath,
                            fallbackTitle = existing?.fallbackTitle
                                ?: dto.metadata.fallbackTitle,
                            fallbackAuthor = existing?.fallbackAuthor
                                ?: dto.metadata.fallbackAuthor,
                            timestampMs = dto.timestampMs,
                        )
                    } else if (existing.bookPath == null || existing.fallbackTitle == null) {
                        // A lower-position event can still fill in a missing path, title or
                        // author. Position, chapter and timestamp stay those of the max event.
                        maxPositionByBook[bookKey] = existing.copy(
                            bookPath = existing.bookPath
                                ?: dto.bookPath
                                ?: dto.metadata.bookPath,
                            fallbackTitle = existing.fallbackTitle
                                ?: dto.metadata.fallbackTitle,
                            fallbackAuthor = existing.fallbackAuthor
                                ?: dto.metadata.fallbackAuthor,
                        )
                    }
                }

                // Handle bookmark create/delete.
                if (dto.eventType == EventType.BOOKMARK_CREATE ||
                    dto.eventType == EventType.BOOKMARK_DELETE
                ) {
                    emitRemoteBookmark(dto)
                }

                // Handle DEFAULT_SETTINGS_CHANGED by applying the remote defaults.
                if (dto.eventType == EventType.DEFAULT_SETTINGS_CHANGED) {
                    applyRemoteDefaultSettings(dto.metadata)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to process side effects for remote event ${dto.id}", e, tag = "EventSyncManager")
            }
        }

        // Update local book positions from accumulated remote progress.
        //
        // The event's bookId field carries the server's book ID, so localBooks
        // are searched by apiId first.
        //
        // Strategy (in order):
        //   1. localBook.apiId == apiBookId  (standard path)
        //   2. localBook.id == apiBookId     (local books where both point to same)
        //   3. localBook.contentPath basename == event.bookPath basename
        //   4. fallback title + author match
        //   5. No match → skip (don't break other books)
        val localBooks = bookRepository.getLocalBooks().getOrNull()
        // If getLocalBooks fails, localBooks is null. Every lookup then finds nothing and each
        // book is skipped with a debug log.
        for (progress in maxPositionByBook.values) {
            val apiBookId = progress.apiBookId
            try {
                val bookPath = progress.bookPath
                // Trailing slashes are trimmed before taking the last segment, so "/books/Foo/"
                // and "/books/Foo" both give "Foo". A null path skips the basename step.
                val eventBasename = bookPath?.trimEnd('/')?.substringAfterLast('/')

                // 1-2. Match by API id, including local books where both
                // ids point at the same server book.
                var localBook = localBooks?.firstOrNull {
                    // An apiBookId of 0 never matches by id, so books without a server id fall
                    // through to the path and title steps.
                    apiBookId != 0 && it.apiId == apiBookId
                }
                if (localBook == null) {
                    localBook = localBooks?.firstOrNull {
                        apiBookId != 0 && it.id == apiBookId
                    }
                }
                // 3. Match by content path basename.
                if (localBook == null && eventBasename != null) {
                    localBook = localBooks?.firstOrNull {
                        // The first local book with the same basename wins. Books with a null
                        // contentPath never match here.
                        it.contentPath?.trimEnd('/')?.substringAfterLast('/') == eventBasename
                    }
                }
                // 4. Fallback title + author case-insensitive match.
                if (localBook == null && progress.fallbackTitle != null) {
                    localBook = localBooks?.firstOrNull {
                        // With no fallback author, a title match alone is enough.
                        it.title.equals(progress.fallbackTitle, ignoreCase = true) &&
                            (progress.fallbackAuthor == null ||
                                it.author.equals(progress.fallbackAuthor, ignoreCase = true))
                    }
                }
                // 5. No match → skip. Do not apply this event to another book.
                if (localBook == null) {
                    Napier.d("No local book found for server book ID $apiBookId — skipping progress update", tag = "EventSyncManager")
                    // An unmatched book is skipped, not forced onto another book, and the loop
                    // moves on to the next one.
                    continue
                }
                // Progress only moves forward. A local position of 120000 ms with a remote max of
                // 90000 ms is left alone, so an older device never rewinds a book.
                if (progress.positionMs > localBook.positionMs) {
                    // The larger of the event time and the local lastPlayedAt is passed on, so
                    // this update never moves the timestamp back. Event 1000 and local 5000 give
                    // 5000.
                    val remoteProgressTimestamp = maxOf(
                        progress.timestampMs,
                        localBook.lastPlayedAt ?: 0L,
                    )
                    bookRepository.updateProgressFromRemote(
                        bookId = localBook.id,
                        positionMs = progress.positionMs,
                        currentChapterIndex = progress.chapterIndex,
                        isFinished = localBook.isFinished,
                        playedAtMs = remoteProgressTimestamp,
                    )
                    Napier.d(
                        "Synced progress for book '${localBook.title}' " +
                            "(local=${localBook.id}, api=$apiBookId): " +
                            "${localBook.positionMs}ms → ${progress.positionMs}ms",
                        tag = "EventSyncManager",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to update progress for server book $apiBookId from remote event", e, tag = "EventSyncManager")
            }
        }

        return ingested
    }


  private fun emitRemotePosition(dto: ListeningEventDto) {
    // The event timestamp is passed as its decimal string, e.g. 1700000000000L becomes
    // "1700000000000".
    _remotePositionUpdates.tryEmit(
      DevicePosition(
        bookId = dto.bookId,
        deviceId = dto.deviceId,
        null,
        positionMs = dto.positionMs,
        currentChapter = dto.metadata.chapterIndex,
        currentChapterName = dto.metadata.chapterName,
        updatedAt = dto.timestampMs.toString(),
      )
    )
  }

  private fun emitRemoteBookmark(dto: ListeningEventDto) {
    // Bookmark events without a bookmark id are dropped.
    val bookmarkId = dto.metadata.bookmarkId ?: return
    // Only BOOKMARK_DELETE marks the bookmark deleted. Any other event type is emitted as an add
    // or update.
    _remoteBookmarks.tryEmit(
      SyncBookmark(
        stringId = bookmarkId,
        bookId = dto.bookId,
        positionMs = dto.positionMs,
        note = dto.metadata.bookmarkNote,
        createdAt = dto.timestampMs.toString(),
        deleted = dto.eventType == EventType.BOOKMARK_DELETE,
      )
    )
  }

  /**
   * Apply default settings from DEFAULT_SETTINGS_CHANGED events.
   */
  private suspend fun applyRemoteDefaultSettings(metadata: EventMetadata) {
    try {
      // Each default is optional, and an absent field keeps the current setting. All three share
      // one try, so if one update throws, the ones after it are skipped.
      metadata.defaultPlaybackSpeed?.let { speed ->
        settingsManager.updateDefaultPlaybackSpeed(speed)
      }
      metadata.defaultEqualizerSettings?.let { equalizer ->
        settingsManager.updateEqualizerSettings(equalizer)
      }
      metadata.defaultVoiceBoost?.let { gain ->
        settingsManager.updateVoiceBoost(gain)
      }
      Napier.d("Applied remote default settings from DEFAULT_SETTINGS_CHANGED event", tag = "EventSyncManager")
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to apply remote default settings", e, tag = "EventSyncManager")
    }
  }

  private suspend fun notifyBadges(badges: List<BadgeEarnedDto>) {
    // An empty list neither logs nor notifies the bus.
    if (badges.isEmpty()) return
    Napier.i("Badges earned: ${badges.map { it.name }}", tag = "EventSyncManager")
    badgeEventBus?.onBadgesEarnedFromEvent(badges.map { it.id })
  }

  /**
   * Title and author come from the metadata fallback fields.
   */
  private fun ListeningEvent.toDto(): ListeningEventDto =
    ListeningEventDto(
      id = id,
      bookId = bookId,
      bookPath = metadata.bookPath,
      bookTitle = metadata.fallbackTitle,
      bookAuthor = metadata.fallbackAuthor,
      eventType = eventType,
      timestampMs = timestampMs,
      positionMs = positionMs,
      metadata = metadata,
      deviceId = deviceId,
      timezone = timezone,
      createdAt = createdAt,
      migratedFrom = migratedFrom,
      migrationSourceId = migrationSourceId,
    )

  /**
   * Events built from a DTO are always marked SYNCED with REMOTE origin. Title and author are
   * folded back into the metadata.
   */
  private fun ListeningEventDto.toDomain(): ListeningEvent =
    ListeningEvent(
      id = id,
      bookId = bookId,
      eventType = eventType,
      timestampMs = timestampMs,
      positionMs = positionMs,
      metadata = metadata.withBookIdentity(bookTitle, bookAuthor),
      deviceId = deviceId,
      timezone = timezone,
      syncStatus = SyncStatus.SYNCED,
      createdAt = createdAt,
      syncedAt = syncedAt,
      origin = EventOrigin.REMOTE,
      migratedFrom = migratedFrom,
      migrationSourceId = migrationSourceId,
    )

  /**
   * Migrate a single global sync cursor to a per-backend map for the
   * primary backend.
   */
  private suspend fun migratePerBackendCursors() {
    val settings = settingsManager.settings.value

    // Only migrate if per-backend map is empty but legacy field is set
    if (settings.lastEventSyncTimestamps.isNotEmpty()) return

    val legacyCursor = settings.lastEventSyncTimestamp
    // Zero is treated as "never synced", so there is no cursor to carry over.
    if (legacyCursor == 0L) return

    // Without a primary backend nothing is written, so the map stays empty and migration is
    // retried on the next call.
    val defaultBackendId = backendManager?.primaryBackend()?.id ?: return
    Napier.i(
      "Migrating sync cursor $legacyCursor to per-backend map for $defaultBackendId",
      tag = "EventSyncManager"
    )
    settingsManager.updateLastEventSyncTimestamps(
      mapOf(defaultBackendId to legacyCursor)
    )
  }

  private suspend fun syncMessages(summary: SyncMessageSummaryDto?) {
    // With no message repository, the summary is ignored. Failures are only logged, so the
    // caller's sync continues.
    val repo = messageRepository ?: return
    try {
      repo.onSyncSummary(summary)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to sync messages", e, tag = "EventSyncManager")
    }
  }

  private suspend fun syncCommunityNotifications(summary: SyncNotificationSummaryDto?) {
    // Same handling as messages: absent repository skips, and failures are logged and swallowed.
    val repo = communityRepository ?: return
    try {
      repo.onSyncSummary(summary)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Napier.w("Failed to sync community notifications", e, tag = "EventSyncManager")
    }
  }


    private suspend fun syncListsAndBlocks() {
        try {
            // Always push local changes first
            blockRepository?.pushPendingChanges()
            bookListRepository?.pushPendingChanges()

            val now = PlatformTime.currentTimeMillis()
            // Starts at 0, so the first call always pulls. Example: a successful pull at t=0 and a
            // call at t=180000 gives 180000 < 300000, so the pull is skipped.
            if (now - lastListsBlocksPullAtMs < SERVER_PULL_INTERVAL_MS) {
                return  // Throttled: skip full pull if we recently did one
            }

            // A missing repository counts as a successful pull. The timestamp advances only when
            // both pulls succeed, so after a failure the next call pulls again without waiting out
            // the interval.
            val blocksSuccess = blockRepository?.pullRemote() ?: true
            val listsSuccess = bookListRepository?.pullRemote() ?: true
            if (blocksSuccess && listsSuccess) {
                lastListsBlocksPullAtMs = now
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to sync lists/blocks", e, tag = TAG)
        }
    }

    private fun serverSyncTarget(): ServerSyncTarget? {
        // Without a backend manager, uses the fixed server id with no URL or token overrides.
        val manager = backendManager ?: return ServerSyncTarget(
            backendId = AB_LIBRARIAN_SERVER_ID,
            apiBaseUrlOverride = null,
            authTokenOverride = null
        )
        val backends = manager.syncSources()
        // A server backend takes priority over a lite one. Returns null when neither is
        // configured.
        val serverBackend = backends.firstOrNull { it.type == BackendType.DRAROREN_SERVER }
            as? DraroRenServerBackend
        if (serverBackend != null) {
            return ServerSyncTarget(
                backendId = serverBackend.id,
                apiBaseUrlOverride = serverBackend.apiBaseUrl,
                authTokenOverride = serverBackend.authToken
            )
        }
        val liteBackend = backends.firstOrNull { it.type == BackendType.DRAROREN_LITE }
            as? DraroRenLiteBackend ?: return null
        return ServerSyncTarget(
            backendId = liteBackend.id,
            apiBaseUrlOverride = liteBackend.apiBaseUrl,
            authTokenOverride = liteBackend.authToken
        )
    }

    private fun getEventSyncCursor(syncBackendId: String): Long {
        val settings = settingsManager.settings.value
        val scopedCursor = settings.lastEventSyncTimestamps[syncBackendId]
        // Falls back to the single global cursor when this backend has no cursor of its own yet.
        return scopedCursor ?: settings.lastEventSyncTimestamp
    }

    private suspend fun updateEventSyncCursor(syncBackendId: String, timestamp: Long) {
        val settings = settingsManager.settings.value
        val updatedMap = settings.lastEventSyncTimestamps.toMutableMap().apply {
            put(syncBackendId, timestamp)
        }
        settingsManager.updateLastEventSyncTimestamps(updatedMap)

        // The global cursor is mirrored only for server cursors, so syncing a lite backend never
        // moves it.
        val isServerCursor = syncBackendId == AB_LIBRARIAN_SERVER_ID ||
            backendManager?.getConfig(syncBackendId)?.type == BackendType.DRAROREN_SERVER
        if (isServerCursor) {
            settingsManager.updateLastEventSyncTimestamp(timestamp)
        }
    }

    private fun logAdditionalSyncSources() {
        val manager = backendManager ?: return
        val liteSources = manager.syncSources().filter { it.type == BackendType.DRAROREN_LITE }
        if (liteSources.isEmpty()) return

        // Logs only when lite sources exist alongside a server.
        val hasPreferredServer = manager.syncSources().any { it.type == BackendType.DRAROREN_SERVER }
        if (hasPreferredServer) {
            Napier.i(
                "Additional sync sources not used (DraroRen Server took priority): ${liteSources.map { it.displayName }}",
                tag = TAG
            )
        }
    }

    private data class ServerSyncTarget(
        val backendId: String,
        val apiBaseUrlOverride: String?,
        val authTokenOverride: String?
    )

    /** Update sync state. */
    fun updateSyncState(state: SyncState) {
        // StateFlow skips a value equal to the current one, so repeating Syncing, or an Error with
        // the same message, notifies no collectors.
        _syncState.value = state
    }

    // ── Sync State ────────────────────────────────────────────────────

    sealed class SyncState {
        object Idle : SyncState()
        object Syncing : SyncState()
        data class Error(val message: String) : SyncState()
    }
}

/** Periodic sync runs only while playback is active. */
fun shouldRunPeriodicSync(isPlaybackActive: Boolean): Boolean =
    isPlaybackActive

/**
 * Returns the pull cursor after a lightweight pull round.
 *
 * If any download failed, the cursor stays one millisecond below the earliest
 * failed timestamp so that file is listed again next round. Otherwise it is the
 * newest listed timestamp, or 0 when nothing was listed.
 */
fun lightweightPullCursor(
    listedTimestampsMs: List<Long>,
    failedTimestampsMs: List<Long>,
): Long {
    val failureCursorMs = failedTimestampsMs.minOrNull()
    // Any failure takes precedence, even over newer successful timestamps.
    return if (failureCursorMs != null) {
        // Example: failures at 300 and 500 give 299, so the file at 300 is listed again.
        failureCursorMs - 1L
    } else {
        listedTimestampsMs.maxOrNull() ?: 0L
    }
}

/** Advances the pull cursor, never moving it backwards. */
fun nextLightweightSyncPullCursor(
    currentCursorMs: Long,
    maxFileTimestampMs: Long,
): Long = maxOf(currentCursorMs, maxFileTimestampMs)
