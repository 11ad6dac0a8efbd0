package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.BadgeNotification
import com.draroren.librarian.statistics.StatisticsService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Implements PlayerCommandHandler, so playback commands can reach this view model through that
 * interface. The nullable services are optional, and periodicSaveIntervalMs defaults to 15_000 ms
 * (15 seconds).
 */
class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bookApi: BookApi,
    private val bookRepository: BookRepository,
    private val remoteBookRepository: com.draroren.librarian.data.repository.BookRepository,
    private val downloadManager: DownloadManager,
    private val playerStateManager: PlayerStateManager,
    private val sharedMetadataExtractor: SharedMetadataExtractor,
    private val platformMetadataExtractor: PlatformMetadataExtractor,
    private val playQueueRepository: PlayQueueRepository?,
    private val statisticsService: StatisticsService?,
    private val analyticsService: AnalyticsService?,
    private val bugReportManager: BugReportManager?,
    private val periodicSaveIntervalMs: Long = 15_000L
) : ViewModel(), PlayerCommandHandler {

    /**
     * Only this class writes the state, and observers get the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()
    private var hasAutoStarted = false  // Track if we've auto-started playback on first book load

    // Background grace period state
    private var jumpLockNavigatedAwayAt: Long? = null
    /**
     * Both timestamps start as null, so "no time recorded" stays distinct from a real time of 0.
     */
    private var driveModeNavigatedAwayAt: Long? = null

    // Play/pause serialization and history suppression
    private val playPauseMutex = Mutex()
    private val suppressPlayPauseHistory = MutableStateFlow(false)

    // Seek suppression: blocks stale position callbacks for a short time after seeking
    private var lastSeekTimestampMs: Long = 0L
    /**
     * With 1500 ms, a seek recorded at lastSeekTimestampMs = 10_000 covers callbacks up to 11_500.
     */
    private val SEEK_SUPPRESS_MS = 1500L

    // Undo-jump state for rewind/jump misfire recovery
    private var undoJumpPosition: Long? = null
    private var undoJumpLastJumpMs: Long = 0L
    private var undoJumpExpiryJob: Job? = null
    private val UNDO_JUMP_WINDOW_MS = 3_000L
    /**
     * Both constants are 3_000 ms. They are separate values, so changing one does not change the
     * other.
     */
    private val UNDO_JUMP_EXPIRY_MS = 3_000L

    // Minimum duration of a valid listening session
    private val MIN_VALID_LISTENING_SESSION_MS = 30_000L

    // Suppress PLAY events for playback sessions shorter than this duration.
    private val MIN_VISIBLE_PLAY_EVENT_MS = 60_000L

    // Book context tracking
    private var lastLoggedPlaybackBookId: Int? = null

    // Book whose chapters are currently loaded
    private var chaptersBookId: Int? = null
    // Play event deduplication
    private var lastPlayEventId: String? = null
    private var lastPlayEventBookId: Int? = null
    // Suppress next PAUSE history entry for this book
    var suppressNextPauseLogForBookId: Int? = null

    // Current listening session
    private var currentSession: CurrentSession? = null

    // Lazily resolved sync singletons
    private val actionTracker by lazy { com.draroren.librarian.domain.sync.ActionTracker.getInstance() }
    /**
     * by lazy defers each getInstance() call until first access, so constructing this view model
     * does not touch these singletons. The default lazy mode is synchronized.
     */
    private val eventSyncManager by lazy { com.draroren.librarian.domain.sync.EventSyncManager.getInstance() }
    private val eventRepository by lazy { com.draroren.librarian.domain.sync.EventRepository.getInstance() }
    private val deviceIdProvider by lazy { com.draroren.librarian.domain.sync.DeviceIdProvider.getInstance() }

    // Badge notification buffer during playback session
    private val pendingCompletionBadges = mutableListOf<BadgeNotification>()
    private var collectingCompletionBadges: Boolean = false
    /**
     * Keeping the Job lets later code cancel or replace it. It is null until a job is assigned.
     */
    private var completionSummaryJob: Job? = null

    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())

    private var sleepTimerJob: Job? = null
    private var highSpeedUpdateJob: Job? = null

    // Last saved progress
    private var lastSavedProgressPositionMs: Long = 0L
    /**
     * This is null until a progress state has been stored here, so it cannot be compared before
     * the first save.
     */
    private var lastSavedProgressState: com.draroren.librarian.domain.audio.PlaybackState? = null
    private var lastTrackedBookId: Int? = null
    private var lastFinishedBookId: Int? = null
    private var lastFinishEventBookId: Int? = null
    private var lastAutoDownloadBookId: Int? = null
    private var isRestoringProgress: Boolean = false
    private var progressSaveJob: Job? = null
    private var activeLoadBookRequestId: Long = 0L
    var isMetadataReloading: Boolean = false

    // Last PlaybackState emitted as a position event
    internal var lastEmittedPositionEventState: com.draroren.librarian.domain.audio.PlaybackState? = null

    // Slider drag state - tracks when user is actively dragging the slider
    private var isSliderDragging: Boolean = false
    private var sliderDragStartPosition: Long? = null

    // 5x speed hold mode
    private var originalPlaybackSpeed: Float = 1.0f
    private var is5xSpeedActive: Boolean = false
    // Whether playback was running before the high-speed scan started
    private var wasPlayingBeforeHighSpeed: Boolean = false
    /**
     * This starts as null, so "no start position held" stays distinct from position 0.
     */
    private var highSpeedStartPositionMs: Long? = null
    // Direction for 5x scan: true = backward, false = forward (default)
    private var isBackwardDirection: Boolean = false
    // Cache initial playback state during high-speed scan
    private var cachedPlaybackStateForHighSpeed: com.draroren.librarian.domain.audio.PlaybackState? = null
}
