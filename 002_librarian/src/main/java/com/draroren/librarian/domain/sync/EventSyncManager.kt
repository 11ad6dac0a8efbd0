package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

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

    private var hasPendingData = false

    private val isPlaybackActive = MutableStateFlow(false)

    // Exponential backoff state
    private var consecutiveFailures = 0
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

}
