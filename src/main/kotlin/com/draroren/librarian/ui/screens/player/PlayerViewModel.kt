/*
 * Runs the player screen. It keeps a PlayerUiState flow for the UI and turns play/pause, seek,
 * skip, chapter, high-speed scan, speed, pitch and sleep-timer commands into AudioPlayer calls,
 * logging most of them as history events on the stored book. In init, the player's playbackInfo is
 * merged with the loaded chapters and fed to collector objects, alongside collectors for settings,
 * changes to the loaded book and remote sync updates. Progress flows from PlaybackInfo to
 * BookRepository, PlayerStateManager and the sync managers, which come lazily from Koin and may be
 * null. Listening time gathers in CurrentSession and is written in chunks by
 * checkpointSessionLocal.
 */
package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.EventSourceTracker
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.audio.SleepTimer
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.feedback.FeedbackCategory
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.seriesNumberNumeric
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import kotlin.jvm.internal.Ref
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.BadgeNotification
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.sync.PositionSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.statistics.StatisticsService
import com.draroren.librarian.ui.util.FuzzyMatch
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.filesystem.LibraryPaths
import com.draroren.librarian.util.isFileNotFound
import com.draroren.librarian.util.isPermissionDenied
import com.draroren.librarian.util.getPlatformName
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.round
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.mp.KoinPlatform

/**
 * The nullable dependencies default to null, and each call site goes through ?. or an early
 * return, so the matching feature is skipped when one is absent. A periodicSaveIntervalMs of zero
 * or less turns off the checkpoint loop started in init.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class, kotlin.time.ExperimentalTime::class)
class PlayerViewModel(
    internal val audioPlayer: AudioPlayer,
    internal val settingsManager: SettingsManager,
    internal val bookApi: BookApi,
    internal val bookRepository: BookRepository,
    internal val remoteBookRepository: RemoteBookRepository,
    internal val downloadManager: DownloadManager,
    internal val playerStateManager: PlayerStateManager,
    internal val sharedMetadataExtractor: SharedMetadataExtractor,
    internal val platformMetadataExtractor: PlatformMetadataExtractor,
    internal val playQueueRepository: PlayQueueRepository? = null,
    internal val statisticsService: StatisticsService? = null,
    internal val analyticsService: AnalyticsService? = null,
    internal val bugReportManager: BugReportManager? = null,
    internal val periodicSaveIntervalMs: Long = 30_000L,
) : ViewModel(), PlayerCommandHandler {


    /**
     * The UI reads this one state. It is written both through update {}, which retries if another
     * writer got in first, and through plain .value assignment, which replaces whatever state was
     * read just before. Keep new writes consistent with the style of the code around them.
     */
    internal val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()
    // Navigation tracking - remember if we've already done initial auto-start
    var hasAutoStarted: Boolean = false
        private set

    /**
     * Lock state tracking - stores timestamp when user navigates AWAY from player.
     */
    var jumpLockNavigatedAwayAt: Long? = null
        private set
    /**
     * Both away timestamps are set together by onPlayerUnloaded. onPlayerLoaded reads them and
     * then clears them. A null value means no departure was recorded, so no unlock can happen.
     */
    var driveModeNavigatedAwayAt: Long? = null
        private set

    // Play/pause serialization and history suppression
    internal val playPauseMutex = Mutex()
    /**
     * Raised at the start of seekTo and both skip methods, and lowered in their finally blocks. It
     * is a StateFlow, so other code can observe the window rather than poll it.
     */
    internal val suppressPlayPauseHistory = MutableStateFlow(false)

    // Seek suppression: blocks stale position callbacks for a short time after seeking
    internal var lastSeekTimestampMs: Long = 0L
    /**
     * lastSeekTimestampMs is stamped by seekTo, both skip methods and both high-speed stop
     * methods, so it marks the latest position jump made by this class.
     */
    internal val SEEK_SUPPRESS_MS = 1500L

    // Undo-jump state for rewind/jump misfire recovery
    internal var undoJumpPosition: Long? = null
    /**
     * Set only when trackUndoJump accepts a jump. A small skip therefore counts as part of a
     * sequence only if it follows an accepted jump within the window.
     */
    internal var undoJumpLastJumpMs: Long = 0L
    /**
     * Each accepted jump restarts this job. When the job runs out it clears undoJumpPosition and
     * canUndoJump.
     */
    internal var undoJumpExpiryJob: Job? = null
    /**
     * A jump made less than 3_000 ms after the previous accepted jump joins that sequence. The
     * offer to undo expires 3_000 ms after the last jump.
     */
    internal val UNDO_JUMP_WINDOW_MS = 3_000L
    internal val UNDO_JUMP_EXPIRY_MS = 3_000L

    // Minimum duration of a valid listening session
    internal val MIN_VALID_LISTENING_SESSION_MS = 30_000L

    // Suppress PLAY events for playback sessions shorter than this duration.
    internal val MIN_VISIBLE_PLAY_EVENT_MS = 60_000L

    // Book context tracking
    internal var lastLoggedPlaybackBookId: Int? = null

    // Book whose chapters are currently loaded
    internal var chaptersBookId: Int? = null
    // Play event deduplication
    internal var lastPlayEventId: String? = null
    /**
     * lastPlayEventId and this field are set together by logConfirmedPlay and cleared together by
     * logConfirmedPause. Because the book id is kept too, a brief pause marks the earlier play
     * event as brief only when both belong to the same book.
     */
    internal var lastPlayEventBookId: Int? = null
    // Suppress next PAUSE history entry for this book
    var suppressNextPauseLogForBookId: Int? = null

    // Current listening session
    internal var currentSession: CurrentSession? = null

    /**
     * Each lazy lookup runs on first access and then keeps its result for the view model's
     * lifetime. Any exception thrown by Koin, such as a missing definition, becomes null, and
     * every use goes through ?. so the feature is just skipped. eventSyncManager and actionTracker
     * are first touched in init.
     */
    internal val actionTracker: ActionTracker? by lazy {
        try { KoinPlatform.getKoin().get<ActionTracker>() }
        catch (e: Exception) { null }
    }

    internal val eventSyncManager: EventSyncManager? by lazy {
        try { KoinPlatform.getKoin().get<EventSyncManager>() }
        catch (e: Exception) { null }
    }

    internal val positionSyncManager: PositionSyncManager? by lazy {
        try { KoinPlatform.getKoin().get<PositionSyncManager>() }
        catch (e: Exception) { null }
    }

    internal val eventRepository: EventRepository? by lazy {
        try { KoinPlatform.getKoin().get<EventRepository>() }
        catch (e: Exception) { null }
    }

    internal val deviceIdProvider: DeviceIdProvider? by lazy {
        try { KoinPlatform.getKoin().get<DeviceIdProvider>() }
        catch (e: Exception) { null }
    }

    // Badge notification buffer during playback session
    internal val pendingCompletionBadges = mutableListOf<BadgeNotification>()
    /**
     * While this is true, badge notifications are buffered in pendingCompletionBadges.
     * gatherCompletionSummary sets it. It is cleared after the summary's 2.5 s wait, when the
     * gather fails, and on dismissCompletionSummary.
     */
    internal var collectingCompletionBadges: Boolean = false
    /**
     * Only one completion-summary gather is tracked at a time. Starting a new gather or dismissing
     * the summary cancels the job held here.
     */
    internal var completionSummaryJob: Job? = null

    /**
     * Chapters of the loaded book, combined with playbackInfo in init.
     * refreshChaptersForLoadedBook replaces them only when the book id changes.
     */
    internal val _chapters = MutableStateFlow<List<Chapter>>(emptyList())

    internal var sleepTimerJob: Job? = null
    /**
     * Holds the loop that moves the position during a high-speed scan. stopHighSpeedSeeking
     * cancels it and sets it back to null.
     */
    internal var highSpeedUpdateJob: Job? = null

    // Last saved progress
    internal var lastSavedProgressPositionMs: Long = 0L
    /**
     * A null state makes the next persistPlaybackProgressIfNeeded call write to the database.
     * resetProgressTracking sets the position to -1 and the state to null whenever the tracked
     * book changes.
     */
    internal var lastSavedProgressState: com.draroren.librarian.domain.audio.PlaybackState? = null
    internal var lastTrackedBookId: Int? = null
    /**
     * Guards series continuation so it fires once per finish. It is cleared when a different book
     * plays, or when this book rewinds more than 10 s before its end.
     */
    internal var lastFinishedBookId: Int? = null
    /**
     * Guards the book-end history event and the queued finish so each is logged once. It is
     * cleared as soon as the position leaves the last 2 s of the book.
     */
    internal var lastFinishEventBookId: Int? = null
    /**
     * Auto-download of the next series book fires once per book id. This class never resets the
     * field, so returning to the same book does not download again.
     */
    internal var lastAutoDownloadBookId: Int? = null
    /**
     * While true, the progress-saving methods return without writing. restoreLastPlayedBook sets
     * it and waits up to 5 s for it to drop, so that wait ends early only if other code clears it.
     */
    internal var isRestoringProgress: Boolean = false
    /**
     * Each saveCurrentProgressAsync call cancels the pending job here before starting a new one.
     * This debounces bursts of save requests.
     */
    internal var progressSaveJob: Job? = null
    /**
     * loadBook increments this before launching, so the latest request always holds the highest
     * id. That id is passed to loadBookWork.
     */
    internal var activeLoadBookRequestId: Long = 0L
    // The load started last; while it runs, a metadata change of its book starts no reload.
    internal var loadBookJob: Job? = null
    var isMetadataReloading: Boolean = false

    // Last PlaybackState emitted as a position event
    internal var lastEmittedPositionEventState: com.draroren.librarian.domain.audio.PlaybackState? = null

    // Slider drag state - tracks when user is actively dragging the slider
    internal var isSliderDragging: Boolean = false
    /**
     * Captured by startSliderDrag. endSliderDrag logs a slider history event only when
     * isSliderDragging is true and this position is set. While a drag is in progress, seekTo skips
     * both undo tracking and history.
     */
    internal var sliderDragStartPosition: Long? = null

    // 5x speed hold mode
    internal var originalPlaybackSpeed: Float = 1.0f
    /**
     * This is the loop condition of the scan job. It also guards re-entry, so a second start call
     * while a scan runs is ignored.
     */
    internal var is5xSpeedActive: Boolean = false
    // Whether playback was running before the high-speed scan started
    internal var wasPlayingBeforeHighSpeed: Boolean = false
    internal var highSpeedStartPositionMs: Long? = null
    // Direction for 5x scan: true = backward, false = forward (default)
    internal var isBackwardDirection: Boolean = false
    // Cache initial playback state during high-speed scan
    internal var cachedPlaybackStateForHighSpeed: com.draroren.librarian.domain.audio.PlaybackState? = null

    /**
     * The delays below are used by restoreLastPlayedBook to let the player settle after a load and
     * after a seek.
     */
    companion object {
        /** Time to wait after the book is loaded before seeking. */
        private const val LOAD_PREPARATION_DELAY_MS = 1000L
        
        /** Time to wait for the seek operation to complete. */
        private const val SEEK_COMPLETION_DELAY_MS = 500L

        /**
         * Used as the log tag in setPitch. The other log calls pass literal tags.
         */
        private const val TAG = "PlayerVM"

        /**
         * Series names are compared lower-cased. A book without a series gets the empty string,
         * which sorts before any named series in ascending order.
         */
        private fun seriesSortKey(book: Book): Comparable<*> = book.series?.lowercase() ?: ""

        // Books without a numeric series number sort last
        private fun seriesNumberSortKey(book: Book): Comparable<*> = book.seriesNumberNumeric ?: Double.MAX_VALUE
    }

    /**
     * Read fresh from the player on each access, so it always reflects the player's current timer.
     */
    val sleepTimer: SleepTimer
        get() = audioPlayer.sleepTimer

    /**
     * Fields are changed in place by manageListeningSession. accumulatedTimeMs is the chunk since
     * the last checkpoint and totalAccumulatedTimeMs covers the whole session. Both are
     * speed-adjusted: wall time multiplied by playback speed. events holds history DTOs for this
     * session's book. sessionStartCanceled is set when a pause turns out brief.
     */
    internal data class CurrentSession(
        val bookId: Int,
        val sessionStartTime: Long,
        var chunkStartTime: Long,
        var startPosition: Long,
        var endPosition: Long,
        var lastActivityTime: Long,
        var playbackSpeed: Float,
        var pauses: Int = 0,
        val events: MutableList<HistoryEventDto> = mutableListOf(),
        var accumulatedTimeMs: Long = 0L,
        var totalAccumulatedTimeMs: Long = 0L,
        var lastPlaybackTime: Long = 0L,
        var lastState: PlaybackState = PlaybackState.IDLE,
        val title: String? = null,
        val author: String? = null,
        var sessionStartCanceled: Boolean = false,
    )

    init {
        // Playback info and chapters are merged into the UI state
        val mapper = PlayerUiStateMapper(this)
        /**
         * combine emits when either the playback info or the chapters change. The mapper also
         * receives the current _uiState value, so it can build on fields it does not own.
         */
        viewModelScope.launch {
            combine(audioPlayer.playbackInfo, _chapters) { info, chapters -> mapper.map(info, chapters, _uiState.value) }
                .collect(PlayerUiStateCollector(this@PlayerViewModel))
        }
        /**
         * A second, separate collector of the same player flow. It runs in its own coroutine,
         * independent of the combined one above.
         */
        viewModelScope.launch { audioPlayer.playbackInfo.collect(PlaybackInfoCollector(this@PlayerViewModel)) }

        // Apply audio effect settings when they change
        viewModelScope.launch {
            // Four fresh Ref.ObjectRef holders give the settings collector mutable slots that
            // persist across emissions for as long as this collection runs.
            settingsManager.settings.collect(
                PlayerSettingsCollector(this@PlayerViewModel, Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef())
            )
        }

        // Stop the player when the loaded book is deleted; reload it when its metadata changes
        viewModelScope.launch {
            // Mapping to the book id and applying distinctUntilChanged restarts observation only
            // when a different book is loaded. collectLatest cancels the previous book's observer.
            // A null id observes nothing, and each book gets a fresh BooleanRef.
            _uiState.map { it.lastLoadedBook?.id }.distinctUntilChanged().collectLatest { id ->
                if (id != null) bookRepository.observeBook(id).collect(BookUpdateCollector(Ref.BooleanRef(), this@PlayerViewModel))
            }
        }

        /**
         * First access to the lazy sync manager. When Koin has none, this call, the install
         * tracking and the three collectors below are all skipped.
         */
        eventSyncManager?.start()
        actionTracker?.trackInstallIfNeeded(getPlatformName())
        /**
         * Each remote stream gets its own coroutine, so a slow handler on one stream does not hold
         * up the others.
         */
        eventSyncManager?.let { sync ->
            viewModelScope.launch { sync.remotePositionUpdates.collect(RemotePositionCollector(this@PlayerViewModel)) }
            viewModelScope.launch { sync.syncConflicts.collect(SyncConflictCollector(this@PlayerViewModel)) }
            viewModelScope.launch { sync.remoteBookmarks.collect(BookmarkCollector(this@PlayerViewModel)) }
        }

        // Periodic save
        if (periodicSaveIntervalMs > 0) {
            // The loop lives as long as viewModelScope and stops only when that scope is
            // cancelled. With the default interval, it checkpoints about every 30 s while a book
            // is playing.
            viewModelScope.launch {
                while (true) {
                    delay(periodicSaveIntervalMs)
                    val info = audioPlayer.playbackInfo.value
                    // Only a loaded, playing book is checkpointed. At 2.0x, 30 s of steady play
                    // adds about 60_000 ms, which passes the 30_000 minimum. At 1.0x a chunk can
                    // fall just short and wait for the next tick.
                    if (info.book != null && info.state == PlaybackState.PLAYING) {
                        checkpointSessionLocal()
                    }
                }
            }
        }
    }

    /**
     * Mark that auto-start has been performed.
     */
    fun markAutoStarted() {
        hasAutoStarted = true
    }

    /**
     * Set jump lock state.
     */
    fun setJumpLocked(locked: Boolean) {
        _uiState.update { it.copy(isJumpLocked = locked) }
    }

    /**
     * Set drive mode lock state.
     */
    fun setDriveModeLocked(locked: Boolean) {
        _uiState.update { it.copy(isDriveModeLocked = locked) }
    }

    /**
     * Record timestamps when user navigates away from player.
     * This allows us to measure "time away" when they return.
     */
    fun onPlayerUnloaded() {
        // One timestamp is used for both locks, so both measure time away from the same departure.
        val now = PlatformTime.currentTimeMillis()
        jumpLockNavigatedAwayAt = now
        driveModeNavigatedAwayAt = now
    }

    /**
     * Apply lock state changes based on duration away.
     *
     * @param unlockHoldMs Duration required away to unlock jump lock
     * @param driveModeUnlockHoldMs Duration required away to unlock drive mode
     */
    fun onPlayerLoaded(unlockHoldMs: Long, driveModeUnlockHoldMs: Long) {
        // Example: away for 45_000 ms with unlockHoldMs 30_000 unlocks jump lock; away for 20_000
        // ms leaves it locked. The away timestamps are cleared either way, so loading twice
        // without an unload in between never unlocks.
        val now = PlatformTime.currentTimeMillis()

        // Sync events immediately when player opens
        viewModelScope.launch {
            // Fire-and-forget, so the sync does not delay the lock checks below.
            eventSyncManager?.syncOnPlayerOpened()
        }

        // Jump lock: unlock if away for required duration
        jumpLockNavigatedAwayAt?.let { awayAt ->
            if (_uiState.value.isJumpLocked) {
                val timeAway = now - awayAt
                if (timeAway >= unlockHoldMs) {
                    setJumpLocked(false)
                }
            }
        }
        jumpLockNavigatedAwayAt = null

        // Drive mode: unlock if away for required duration
        driveModeNavigatedAwayAt?.let { awayAt ->
            if (_uiState.value.isDriveModeLocked) {
                val timeAway = now - awayAt
                if (timeAway >= driveModeUnlockHoldMs) {
                    setDriveModeLocked(false)
                }
            }
        }
        driveModeNavigatedAwayAt = null
    }

    internal suspend fun refreshChaptersForLoadedBook(playbackInfo: PlaybackInfo) {
        val bookIdInt = playbackInfo.book?.id
        // Returns early when the same book is already loaded, so chapters are fetched once per
        // book. That includes repeated null ids once the list has been emptied.
        if (bookIdInt == chaptersBookId) return

        // The id is recorded before the fetch. If the fetch fails, the empty list stays until a
        // different book loads.
        chaptersBookId = bookIdInt
        if (bookIdInt == null) {
            _chapters.value = emptyList()
            return
        }

        val chapters = try {
            // copy() gives the state its own shallow copies of the player's chapter objects.
            audioPlayer.getChapters().map { it.copy() }
        } catch (e: Exception) {
            Napier.w("Failed to load chapters: ${e.message}", tag = "PlayerVM")
            emptyList()
        }
        _chapters.value = chapters
    }

    /**
     * Checkpoint the current session: persist accumulated time to database and reset.
     */
    internal fun checkpointSessionLocal() {
        // Without an active session there is nothing to checkpoint.
        val session = currentSession ?: return
        // A chunk below the threshold is neither saved nor reset, so its time carries into the
        // next checkpoint. With the 30_000 minimum, a 29_999 ms chunk waits and joins later
        // listening.
        if (session.accumulatedTimeMs < MIN_VALID_LISTENING_SESSION_MS) return

        val now = PlatformTime.currentTimeMillis()
        // Both durations get the same speed-adjusted accumulated time. The chunk covers
        // chunkStartTime to now.
        val localSession = ListeningSession(
            id = 0,
            bookId = session.bookId,
            startTime = session.chunkStartTime,
            endTime = now,
            playbackSpeed = session.playbackSpeed,
            adjustedDuration = session.accumulatedTimeMs,
            actualDuration = session.accumulatedTimeMs,
            bookTitle = session.title,
            bookAuthor = session.author,
        )
        // A fresh CoroutineScope is not tied to viewModelScope, so this write still runs when
        // endCurrentSession is called from onCleared, after the view model's scope is cancelled.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                bookRepository.saveListeningSession(localSession)
                Napier.v("Checkpoint: Saved ${localSession.actualDuration}ms locally", tag = "PlayerVM")
            } catch (e: Exception) {
                Napier.w("Failed to save session checkpoint", e, tag = "PlayerVM")
            }
        }

        // Reset for next chunk
        session.accumulatedTimeMs = 0L
        // The reset runs right after the launch, without waiting for the save. localSession has
        // already captured the values, so the reset cannot change what gets saved.
        session.chunkStartTime = now
    }


    internal suspend fun checkSeriesAutoDownloadAndContinuation(playbackInfo: PlaybackInfo) {
        val book = playbackInfo.book ?: return
        // Percent of the book's length, truncated. For example, 27_000_000 of 36_000_000 ms gives
        // 75. A zero length gives 0, so nothing triggers.
        val bookProgress = if (playbackInfo.durationMs > 0) {
            ((playbackInfo.totalBookPositionMs.toFloat() / playbackInfo.durationMs.toFloat()) * 100).toInt()
        } else {
            0
        }

        // 1. Series Auto-Download (at 75%)
        val settings = settingsManager.settings.first()
        // All three conditions must hold: the book is in a series, auto-download is enabled, and
        // progress is at least 75%.
        if (book.seriesId != null && settings.autoDownloadNextInSeries && bookProgress >= 75) {
            if (lastAutoDownloadBookId != book.id) {
                lastAutoDownloadBookId = book.id
                triggerAutoDownloadNextInSeries(book)
            }
        }

        // 2. Series Continuation (at finish)
        val isFinished = playbackInfo.durationMs > 0 &&
            playbackInfo.totalBookPositionMs >= playbackInfo.durationMs - 2000

        // Reset the sticky finish guard when we start listening to a different book,
        // or when this book's position rewinds well away from its end (user replay).
        if (lastFinishedBookId != null && lastFinishedBookId != book.id) {
            // Finished means within 2_000 ms of the end: with a length of 3_600_000 ms, a position
            // of 3_598_000 or more counts. The guard is kept for positions from 3_590_000 up, so
            // hovering near the end does not fire twice.
            lastFinishedBookId = null
        } else if (!isFinished && lastFinishedBookId == book.id && playbackInfo.durationMs > 0 &&
            playbackInfo.totalBookPositionMs > 0 &&
            playbackInfo.totalBookPositionMs < playbackInfo.durationMs - 10000) {
            // Example: at 3_500_000 of 3_600_000 ms the position is below 3_590_000, so a replay
            // clears the guard and a later finish can fire again.
            lastFinishedBookId = null
        }

        // A book loaded already finished (the last-played one at its end after a restart) is not
        // finished again, as its finish event is not logged again.
        if (isFinished && !book.isFinished && !_uiState.value.showContinueSeriesPrompt && lastFinishedBookId != book.id) {
            // Set before the suspending queue call, so an emission arriving meanwhile sees the
            // guard and does not start a second continuation.
            lastFinishedBookId = book.id

            // Check whether there is a next book in the play queue.
            val movedToNextInQueue = autoPlayNextQueueBook(book)

            // A queue advance starts loading the next book, so no series prompt is prepared.
            if (movedToNextInQueue) return

            // If no next book in queue, check if we should auto-advance (series)
            prepareSeriesContinuation(book)
        }
    }

    internal suspend fun autoPlayNextQueueBook(completedBook: Book): Boolean {
        // Returns true only when it has started loading the next local queue book. Any missing
        // repository, failed or empty queue, or completed book that does not match the queue's
        // current entry returns false.
        val repo = playQueueRepository ?: return false
        val queue = try {
            repo.getActiveQueue()
        } catch (e: Exception) {
            null
        } ?: return false

        val queueBookId = queue.currentBookId ?: return false
        // The queue may hold either the local id or the API id, so both are checked.
        val completedMatchesQueue = completedBook.id == queueBookId || completedBook.apiId == queueBookId
        if (!completedMatchesQueue || !queue.hasNext) return false

        // When moveToNext yields null, nothing is written and the queue stays as it was.
        val advancedQueue = queue.moveToNext() ?: return false
        val nextQueueBookId = advancedQueue.currentBookId ?: return false

        // A remote next entry cannot be played here. The queue is still advanced and saved, but
        // false is returned so the caller falls back to series continuation.
        if (advancedQueue.isRemoteBook(nextQueueBookId)) {
            repo.updateQueue(advancedQueue)
            Napier.i("Queue advanced past unplayable remote entry $nextQueueBookId", tag = "PlayerVM")
            return false
        }

        repo.updateQueue(advancedQueue)
        Napier.i("Queue auto-advancing to book $nextQueueBookId", tag = "PlayerVM")
        // loadBookById launches its own coroutine, so this returns before the next book has
        // loaded.
        loadBookById(nextQueueBookId)
        return true
    }

    /**
     * Trigger automatic download of the next book in series.
     * Runs in the background.
     */
    internal fun triggerAutoDownloadNextInSeries(currentBook: Book) {
        // Runs on Default, off the caller's thread. Any failure, including the series lookup, is
        // logged and dropped.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val nextBook = findNextBookInSeries(currentBook)
                if (nextBook != null) {
                    // A book already on disk is left alone, so a repeat call starts no duplicate
                    // download.
                    if (nextBook.isDownloaded) return@launch // Already downloaded
                    
                    Napier.i("Auto-downloading next book in series: ${nextBook.title}", tag = "PlayerVM")
                    downloadManager.startDownload(nextBook)
                }
            } catch (e: Exception) {
                Napier.e("Failed to auto-download next book: ${e.message}", tag = "PlayerVM")
            }
        }
    }

    // ── Series continuation ──────────────────────────────────────────────────────

    internal suspend fun findNextBookInSeries(currentBook: Book): Book? {
        // Both a series id and a numeric series number are needed. Without them no next book can
        // be ordered.
        val seriesId = currentBook.seriesId ?: return null
        val currentSeqNum = currentBook.seriesNumberNumeric ?: return null

        // Fetch all books in the series from the server
        val response = remoteBookRepository.getBooksBySeries(seriesId, 1, 100)
        // Only the first page of up to 100 series books is considered.
        return response.allBooks
            .map { dto ->
                // A book in several series is placed by its entry for this one, not by its first.
                val entry = dto.series?.firstOrNull { it.id == seriesId }
                dto.toDomainModel().let {
                    if (entry == null) it else it.copy(series = entry.name, seriesId = seriesId, seriesNumber = entry.seriesNumber)
                }.copy(
                    isDownloaded = bookRepository.getBook(dto.id).getOrNull()?.isDownloaded ?: false
                )
            }
            .filter { book ->
                val seqNum = book.seriesNumberNumeric
                // Strictly greater, so a book with the same number is skipped. Example: with the
                // current book at 2 and candidates 1, 2.5 and 3, the result is 2.5.
                seqNum != null && seqNum > currentSeqNum
            }
            .minByOrNull { it.seriesNumberNumeric ?: Double.MAX_VALUE }
    }

    internal fun prepareSeriesContinuation(currentBook: Book) {
        // The completion summary starts on the caller's thread before preparing continuation on
        // Default, so badge buffering is already on when later work starts.
        gatherCompletionSummary(currentBook.id)

        viewModelScope.launch(Dispatchers.Default) {
            prepareSeries(currentBook)
        }
    }

    // Returns the single best book to represent each series, sorted by that series'
    // lowest book number, followed by standalone books not in any series.
    // Books whose title matches excludeTitle are excluded.
    // When two books share a title, the downloaded one is preferred.
    internal fun bestBookPerSeries(books: List<Book>, excludeTitle: String): List<Book> {
        // Titles are compared lower-cased, both for exclusion and for duplicate grouping.
        val excluded = excludeTitle.lowercase()
        // Deduplicate: for books with the same title, prefer the downloaded one
        val deduped = books
            .filter { it.title.lowercase() != excluded }
            .groupBy { it.title.lowercase() }
            .mapValues { (_, dupes) -> dupes.maxByOrNull { if (it.isDownloaded) 1 else 0 } ?: dupes.first() }
            .values

        // A book is dropped if either its isFinished flag or its Finished status says it is done.
        val unfinished = deduped.filter { !it.isFinished && it.status != BookStatus.Finished }
        val grouped    = unfinished.groupBy { it.series?.lowercase() }
        // Each series keeps its lowest-numbered unfinished book. Example: series A with #3 and #5
        // plus series B with #1 gives B's #1 first, then A's #3.
        val seriesBest = grouped
            .filter { it.key != null }
            .mapNotNull { (_, seriesBooks) ->
                seriesBooks.minByOrNull { it.seriesNumberNumeric ?: Double.MAX_VALUE }
            }
            .sortedWith(compareBy(
                // Primary: sort by the earliest book position in the series (lowest number first).
                // Books with no series number sort to the end using Double.MAX_VALUE.
                { it.seriesNumberNumeric ?: Double.MAX_VALUE },
                // Tiebreaker: alphabetical by book title, so two series both starting at #1
                // still have a stable, reproducible order.
                { it.title.lowercase() },
            ))
        // The null key holds books without a series. Downloaded ones move to the front, and the
        // stable sort keeps the rest in their given order.
        val standalone = (grouped[null] ?: emptyList()).sortedByDescending { it.isDownloaded }
        return seriesBest + standalone
    }

    // Drops a parenthesised suffix (e.g. a role) from an author name.
    internal fun baseAuthorName(author: String?): String? {
        if (author.isNullOrBlank()) return null
        // The greedy pattern removes everything from the first "(" to the last ")", plus the
        // whitespace around it. "Some Author (Narrator)" becomes "Some Author" and "A (x) B (y)"
        // becomes "A". A name that is entirely parenthesised gives null.
        return author.replace(Regex("\\s*\\(.*\\)\\s*"), "").trim().takeIf { it.isNotEmpty() }
    }

    internal suspend fun fetchRemoteAuthorBooks(
        currentBook: Book,
        localBooks: List<Book>,
        exclude: Set<Int>
    ): List<Book> {
        // With a known author id, the first page of up to 50 books is fetched. Otherwise a name
        // search is filtered by author.
        val remoteList = if (currentBook.authorId != null) {
            val resp = remoteBookRepository.getBooksByAuthor(currentBook.authorId, page = 1, perPage = 50)
            resp.allBooks
        } else {
            // A blank author, or one left empty after stripping, cannot be searched, so the result
            // is empty.
            val baseName = baseAuthorName(currentBook.author) ?: return emptyList()
            val results = remoteBookRepository.searchBooks(
                com.draroren.librarian.data.remote.dto.SearchRequest(query = baseName, perPage = 50)
            )
            // Keeps search hits where any listed author has the same base name, ignoring case.
            // Matching on the base name lets the same author match even when a role suffix
            // differs.
            results.allBooks.filter { dto ->
                dto.authorsList?.any { name ->
                    baseAuthorName(name).equals(baseName, ignoreCase = true)
                } == true
            }
        }

        val libraryTitles = localBooks.map { it.title.lowercase() }.toSet()
        val currentTitle = currentBook.title.lowercase()
        // Built but not read in the filter below.
        val normalizedLibraryIds = localBooks.mapNotNull { it.apiId }.toSet()
        // Maps each lower-cased local series name to the set of numbers held locally. Example:
        // "saga" to {1.0, 2.0}.
        val normalizedLibrarySeriesNumerics = localBooks.mapNotNull { b ->
            val sn = b.series?.lowercase()
            val n = sn?.let { b.seriesNumberNumeric }
            if (sn == null || n == null) null else sn to n
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
        val filtered = remoteList.filter { dto ->
            val remoteSeries = dto.series?.firstOrNull()?.name?.lowercase()
            val remoteNumber = dto.series?.firstOrNull()?.seriesNumber?.toDoubleOrNull()
            // A remote book is dropped when its title equals the current title or a library title,
            // or when its series and number are already held locally. Example: remote "Saga" #2 is
            // dropped when "saga" holds 2.0.
            dto.title.lowercase() != currentTitle &&
                    // Exclude if we already have a local book with the same title
                    !libraryTitles.contains(dto.title.lowercase()) &&
                    // And also exclude if it belongs to a local series at the same number
                    !(remoteSeries != null && remoteNumber != null &&
                            normalizedLibrarySeriesNumerics[remoteSeries]?.contains(remoteNumber) == true)
        }
        // apiId is set to the remote id so later loads can tell these results apart from local
        // books.
        return filtered.map { dto ->
            dto.toDomainModel().copy(apiId = dto.id) // Set apiId to remote ID for remote items
        }
    }

    /**
     * Dismiss the "continue reading" prompt and play the other book.
     */
    fun continueWithBook(book: Book) {
        // The prompt state and the finished book's summary are cleared at once, before the new
        // book finishes loading.
        dismissCompletionSummary()
        // The update is synchronous, so the prompt disappears before continueWithBookImpl starts
        // loading the chosen book.
        _uiState.update {
            it.copy(
                lastLoadedBook = null,
                chapters = emptyList(),
                otherActiveBook = null,
                otherActiveBookProgress = null,
                otherActiveBookPosition = null,
                otherActiveBookCoverPath = null,
                showContinueSeriesPrompt = false,
            )
        }
        viewModelScope.launch {
            continueWithBookImpl(book)
        }
    }

    /**
     * Dismiss the "continue reading" prompt.
     */
    fun dismissContinuePrompt() {
        // Clears the same prompt fields as continueWithBook but leaves the completion summary in
        // place.
        _uiState.update {
            it.copy(
                lastLoadedBook = null,
                chapters = emptyList(),
                otherActiveBook = null,
                otherActiveBookProgress = null,
                otherActiveBookPosition = null,
                otherActiveBookCoverPath = null,
                showContinueSeriesPrompt = false,
            )
        }
    }

    /**
     * Stop playback and delete the downloaded file of the current or last loaded book.
     */
    fun deleteFinishedDownload(onResult: (Result<Unit>) -> Unit) {
        // Prefers the book in the player and falls back to the last loaded one, so deletion still
        // works after the player has dropped the book.
        val book = audioPlayer.playbackInfo.value.book ?: _uiState.value.lastLoadedBook
        if (book == null || !book.isDownloaded) {
            // This failure path calls back synchronously. The success path calls back later from
            // the coroutine.
            onResult(Result.failure(IllegalStateException("No downloaded book is available to delete.")))
            return
        }

        viewModelScope.launch {
            // Stops playback before deleting, so the files are not in use while they are removed.
            audioPlayer.stop()
            val result = bookRepository.deleteBook(book.id, deleteFiles = true)
            // The book's state is cleared only after a successful delete. onResult gets the
            // repository result either way.
            if (result.isSuccess) {
                _uiState.update {
                    it.copy(
                        lastLoadedBook = null,
                        chapters = emptyList(),
                        showContinueSeriesPrompt = false,
                    )
                }
            }
            onResult(result)
        }
    }

    /**
     * Dismiss the "find cover art" prompt.
     */
    fun dismissFindCoverPrompt() {
        _uiState.update {
            it.copy(
                showFindCoverPrompt = false,
            )
        }
    }

    /**
     * Dismiss the badge notification.
     */
    fun dismissBadgeNotification() {
        _uiState.update { it.copy(badgeNotification = null) }
    }

    /**
     * Dismiss the completion summary dialog.
     */
    fun dismissCompletionSummary() {
        // Cancelling first means a gather still in its wait cannot publish a summary after
        // dismissal. Then the badge buffer is switched off and emptied.
        completionSummaryJob?.cancel()
        completionSummaryJob = null
        collectingCompletionBadges = false
        pendingCompletionBadges.clear()
        _uiState.update {
            it.copy(
                completionSummary = null,
                isLoadingCompletionSummary = false,
            )
        }
    }

    /**
     * Gather the completion summary for a book.
     */
    internal fun gatherCompletionSummary(bookId: Int) {
        // Starting again cancels any earlier gather, so only the newest book's summary is
        // published.
        completionSummaryJob?.cancel()

        _uiState.update {
            it.copy(
                isLoadingCompletionSummary = true,
            )
        }

        // Badge collection is on from here. The buffer is emptied first, so badges left from an
        // earlier book are not mixed in.
        collectingCompletionBadges = true
        pendingCompletionBadges.clear()

        completionSummaryJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                gatherCompletionSummaryInternal(bookId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown and does not reset the flags here.
                // dismissCompletionSummary and the next gather handle that.
                throw e
            } catch (e: Exception) {
                Napier.e("gatherCompletionSummary failed for book $bookId", e, tag = "PlayerVM")
                collectingCompletionBadges = false
                _uiState.update {
                    it.copy(
                        isLoadingCompletionSummary = false,
                    )
                }
                completionSummaryJob = null
            }
        }
    }


    /** Background work after a load: resolves the details id and queues the load for sync. */
    internal suspend fun refreshMetadata(book: Book) {
        applyResolvedBookId(book)
        queueBookLoad(this, book)
    }

    internal suspend fun gatherCompletionSummaryInternal(bookId: Int) {
        val repo = eventRepository
        // Uses the book in the player, or the last loaded one if the player has dropped it.
        val currentBook = _uiState.value.playbackInfo.book ?: _uiState.value.lastLoadedBook
        val apiId = currentBook?.apiId

        // Listening time from events (by local id and API id); falls back to the book length at the current speed
        val totalMs = if (repo != null) {
            try {
                val timeForId = repo.getTotalListeningTimeForBook(bookId)
                val timeForApi = if (apiId != null && apiId != bookId) {
                    repo.getTotalListeningTimeForBook(apiId)
                } else {
                    0L
                }
                // Events may be stored under the local id or the API id, so the larger total is
                // taken.
                val eventTotal = maxOf(timeForId, timeForApi)
                if (eventTotal > 0L) {
                    eventTotal
                } else if (currentBook != null && currentBook.durationMs > 0L) {
                    // Fallback: book length divided by the current speed. For example, 36_000_000
                    // ms at 1.5x gives 24_000_000. A speed of zero or less counts as 1.0.
                    val speed = _uiState.value.playbackInfo.playbackSpeed.takeIf { it > 0f } ?: 1.0f
                    (currentBook.durationMs / speed).toLong()
                } else {
                    0L
                }
            } catch (e: Exception) {
                // Any repository failure makes the total 0 and skips the length fallback.
                0L
            }
        } else if (currentBook != null && currentBook.durationMs > 0L) {
            val speed = _uiState.value.playbackInfo.playbackSpeed.takeIf { it > 0f } ?: 1.0f
            (currentBook.durationMs / speed).toLong()
        } else {
            0L
        }

        val firstEventMs = if (repo != null) {
            try {
                // Only the local id is searched for BOOK_START events. The earliest one marks when
                // listening began.
                repo.getEventsByTypeForBook(bookId, EventType.BOOK_START).minOfOrNull { it.timestampMs }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // Whole days since the first start, at least 1. Example: 36 hours ago gives 129_600_000 /
        // 86_400_000 = 1, and 3.5 days gives 3.
        val daysToFinish = firstEventMs?.let {
            ((PlatformTime.currentTimeMillis() - it) / 86_400_000L).toInt().coerceAtLeast(1)
        }

        // Give badge events raised by the finish a moment to arrive
        delay(2500L)

        // Switching to Main makes the flag change and the buffer copy happen together on one
        // thread. The buffer is emptied after copying, so each badge is shown once.
        val badges = withContext(Dispatchers.Main) {
            collectingCompletionBadges = false
            pendingCompletionBadges.toList().also { pendingCompletionBadges.clear() }
        }

        // Any statistics failure gives null, and streak and finished-book count then show as 0.
        val statsResult = runCatching {
            bookApi.getStatisticsOverview("all_time").getOrNull()
        }.getOrNull()

        _uiState.update {
            it.copy(
                completionSummary = BookCompletionSummary(
                    totalMs,
                    daysToFinish,
                    statsResult?.currentStreak ?: 0,
                    statsResult?.booksFinished ?: 0,
                    badges,
                ),
                isLoadingCompletionSummary = false,
            )
        }
        // Cleared only after the summary is published, so a dismiss arriving earlier still finds
        // and cancels this job.
        completionSummaryJob = null
    }

    /** Apply remote progress position and update local progress */
    fun syncFromRemote() {
        val currentState = _uiState.value
        // Nothing happens unless a remote position is pending. A missing local position is
        // recorded as 0.
        val remotePos = currentState.remoteProgressPosition ?: return
        val localPos = currentState.localProgressPosition ?: 0L
        val deviceName = currentState.remoteDeviceName
        val book = currentState.playbackInfo.book

        // Clear the pending sync conflict state
        _uiState.update { it.copy(
            remoteProgressPosition = null,
            localProgressPosition = null,
            remoteProgressTimestamp = null,
            remoteDeviceId = null,
            remoteDeviceName = null,
            showProgressConflictPrompt = false,
        ) }

        viewModelScope.launch {
            try {
                // The seek and the database update run in order inside one coroutine. The database
                // is written only if the seek did not throw.
                audioPlayer.seekTo(remotePos)
                Napier.i("Synced to remote position: ${remotePos}ms from $deviceName", tag = "PlayerVM")

                // Update local database
                if (book != null) {
                    bookRepository.updateProgress(book.id, remotePos, null, false)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine still stops. Any other throwable is
                // only logged.
                if (e is CancellationException) throw e
                Napier.e("syncFromRemote failed: ${e.message}", e, "PlayerVM")
            }
        }

        // Record the remote sync in history
        val extraData = buildMap {
            put("from_position", localPos.toString())
            put("to_position", remotePos.toString())
            if (deviceName != null) put("device_name", deviceName)
        }
        // Logged right away, without waiting for the seek. The event position is the remote one.
        addHistoryEvent(
            HistoryEventType.REMOTE_SYNC,
            extraData,
            remotePos,
        )
    }

    /** Keep local progress and push it to the server */
    fun keepLocalProgress() {
        val currentState = _uiState.value
        // Missing positions are recorded as 0.
        val localPos = currentState.localProgressPosition ?: 0L
        val remotePos = currentState.remoteProgressPosition ?: 0L
        val deviceName = currentState.remoteDeviceName
        val book = currentState.playbackInfo.book

        _uiState.update { it.copy(
            remoteProgressPosition = null,
            localProgressPosition = null,
            remoteProgressTimestamp = null,
            remoteDeviceId = null,
            remoteDeviceName = null,
            showProgressConflictPrompt = false,
        ) }

        Napier.i("User chose to keep local progress", tag = "PlayerVM")

        if (book != null) {
            // Without a loaded book, nothing is pushed. The conflict history below is still
            // recorded.
            viewModelScope.launch(Dispatchers.Default) {
                // Queue event to push local progress to server
                eventSyncManager?.queuePlaybackEvent(
                    eventType = EventType.PLAY_PAUSE,
                    bookId = book.id,
                    positionMs = localPos,
                    playbackSpeed = currentState.playbackInfo.playbackSpeed,
                    bookPath = book.contentPath,
                    book = book
                )
            }
        }

        // Record the sync conflict resolution in history
        val keptLocalPosition = localPos
        // History records the move from the remote position to the kept local position, the
        // opposite direction to REMOTE_SYNC.
        val overwrittenRemotePosition = remotePos
        val extraLocalData = buildMap {
            put("from_position", overwrittenRemotePosition.toString())
            put("to_position", keptLocalPosition.toString())
            if (deviceName != null) put("device_name", deviceName)
        }
        addHistoryEvent(
            HistoryEventType.SYNC_CONFLICT,
            extraLocalData,
            keptLocalPosition,
        )
    }

    /**
     * Check whether the given device has recorded playback events for the book.
     * Returns true if there is no device ID or no events recorded for the book.
     */
    internal suspend fun hasDevicePlayedBook(bookId: Int, deviceId: String?): Boolean {
        // With no device id there is nothing to compare, so the book counts as played.
        if (deviceId == null || deviceId.isBlank()) return true  // No device ID
        
        val events = try {
            // A failed event load is treated like no events and also returns true.
            eventRepository?.getEventsForBook(bookId) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        
        // No events recorded for this book
        if (events.isEmpty()) return true
        
        // True only if this device logged one of the PLAYBACK_EVENTS types. Example: events only
        // from other devices give false.
        return events.any { event ->
            event.deviceId == deviceId &&
                event.eventType in PLAYBACK_EVENTS
        }
    }

    /**
     * Check remote progress for the given book.
     */
    internal fun checkRemoteProgress(book: Book) {
        // Fire-and-forget: the check runs in viewModelScope and the caller does not wait.
        viewModelScope.launch {
            checkRemoteProgressImpl(book)
        }
    }

    internal suspend fun persistPlaybackProgressIfNeeded(info: PlaybackInfo) {
        // Checks run in order: restore in progress, sleep-timer fade, no book, zero position. Each
        // check stops the save.
        if (isRestoringProgress) return

        // Skip saving while the sleep timer is fading out
        val timerState = audioPlayer.sleepTimer.timerState.value
        if (timerState.isFadingOut) return

        val book = info.book ?: return

        val state = info.state
        val position = info.totalBookPositionMs

        // Nothing to save at position zero
        if (position == 0L) {
             // Position zero is never saved, so a book sitting at its start writes nothing here.
             return
        }

        // Reset tracking when book changes
        if (lastTrackedBookId != book.id) {
            // On a book change, tracking is reset so the first save for the new book always
            // writes.
            resetProgressTracking(book.id)
        }

        // Save last played book via PlayerStateManager
        try {
            // Written on every qualifying emission, before the change checks below, so the
            // last-played record follows the position closely.
            playerStateManager.saveLastPlayedBook(book, position)
        } catch (e: Exception) {
            Napier.e("Failed to save to PlayerStateManager: ${e.message}", tag = "PlayerVM-Save")
        }

        // Determine if book is finished
        val isCurrentTrackFinished = info.durationMs > 0 && position >= info.durationMs - 2000
        // Finished is checked against the current track and against the whole book, each within
        // 2_000 ms of its end.
        val isTotalFinished = info.totalBookDurationMs > 0 && info.totalBookPositionMs >= info.totalBookDurationMs - 2000
        val isFinished = isCurrentTrackFinished || isTotalFinished

        // Log book end if finished
        // Guard with lastFinishEventBookId to prevent duplicate events
        if (isFinished) {
            val shouldLogFinish = lastFinishEventBookId == null || lastFinishEventBookId != book.id

            // The finish is logged only once per book and only if the stored flag is not set yet.
            if (shouldLogFinish && !book.isFinished) {


                // The book end is recorded as a SEEK_FORWARD event tagged book_end with source
                // auto.
                addHistoryEvent(
                    HistoryEventType.SEEK_FORWARD,
                    metadata = mapOf("type" to "book_end", "source" to "auto"),
                    overridePosition = info.totalBookPositionMs
                )

                analyticsService?.logEvent(
                    "finish_book",
                    mapOf("book_title" to book.title.ifBlank { "unknown" })
                )

                // The guard is set before the queued launch, so the next emission cannot log the
                // finish again.
                lastFinishEventBookId = book.id
                viewModelScope.launch(Dispatchers.Default) {
                    eventSyncManager?.queueBookFinish(
                        book.id,
                        position,
                        book.contentPath,
                        book
                    )
                }

                // Gather completion summary metrics
                gatherCompletionSummary(book.id)
            }
        }

        // Leaving the last 2 s clears the guard, so finishing again after a replay is logged
        // again.
        if (!isFinished && lastFinishEventBookId == book.id) {
            lastFinishEventBookId = null
        }

        val markAsFinished = isFinished

        // Update database only if needed
        val hasStateChanged = lastSavedProgressState == null ||
                state != lastSavedProgressState ||
                abs(position - lastSavedProgressPositionMs) >= 3000
        // Writes only if the finished flag differs from the stored one, the state changed, or the
        // position moved by at least 3_000 ms. Example: after saving 100_000 while PLAYING,
        // 102_500 skips the write and 103_000 writes.
        if (markAsFinished != book.isFinished || hasStateChanged) {
            try {
                bookRepository.updateProgress(
                    bookId = book.id,
                    positionMs = position,
                    currentChapterIndex = null,
                    isFinished = markAsFinished
                )
                // The last-saved values are updated only after a successful write, so a failed
                // write is retried on the next emission.
                lastSavedProgressPositionMs = position
                lastSavedProgressState = state
                positionSyncManager?.queuePositionPush(
                    bookId = book.id,
                    positionMs = position,
                    progressPercentage = if (info.totalBookDurationMs > 0) position * 100f / info.totalBookDurationMs else 0f,
                    currentChapter = info.currentChapter?.index,
                    currentChapterName = info.currentChapter?.title,
                    isFinished = markAsFinished,
                    updatedAt = kotlinx.datetime.Clock.System.now().toString(),
                )
            } catch (e: Exception) {
                Napier.e("Failed to save progress: ${e.message}", e, tag = "PlayerViewModel")
            }
        }
    }

    internal fun resetProgressTracking(bookId: Int) {
        // Also resets when the state is null, which covers the first use for a book.
        if (lastTrackedBookId != bookId || lastSavedProgressState == null) {

            lastTrackedBookId = bookId
            // A position of -1 is unreachable. Together with a null state it forces the next
            // write.
            lastSavedProgressPositionMs = -1L
            lastSavedProgressState = null
        }
    }

    internal fun saveCurrentProgressAsync(force: Boolean = false) {
        if (isRestoringProgress) return
        val timerState = audioPlayer.sleepTimer.timerState.value
        // force skips the fade check but not the restore check.
        if (timerState.isFadingOut && !force) return

        // Example: three calls within 200 ms lead to a single save.
        progressSaveJob?.cancel()
        progressSaveJob = viewModelScope.launch {
            // Tiny delay coalesces bursts of save requests.
            delay(200)
            // The save reads the player's position when it runs, not when it was requested.
            saveCurrentProgressSnapshot(force)
        }
    }

    /**
     * Writes the current playback position to the repository.
     */
    internal suspend fun saveCurrentProgressSnapshot(force: Boolean = false) {
        if (isRestoringProgress) return
        val timerState = audioPlayer.sleepTimer.timerState.value
        if (timerState.isFadingOut && !force) return

        val info = audioPlayer.playbackInfo.value
        val book = info.book ?: return
        try {
            // Always passes isFinished = false.
            bookRepository.updateProgress(
                bookId = book.id,
                positionMs = info.totalBookPositionMs,
                currentChapterIndex = null,
                isFinished = false
            )
            // Updates the same last-saved values used by persistPlaybackProgressIfNeeded, so that
            // method does not rewrite within 3_000 ms unless the state changes.
            lastSavedProgressPositionMs = info.totalBookPositionMs
            lastSavedProgressState = info.state
        } catch (e: Exception) {
            Napier.w("Failed to save snapshot: ${e.message}", tag = "PlayerViewModel")
        }
    }

    /**
     * Load a book from a local directory.
     * Extracts metadata from the directory, merges it with any stored book,
     * starts loading it for playback and persists it in the background.
     *
     * @param directoryPath Path of the book's directory
     */
    fun loadBookFromDirectory(directoryPath: String) {
        viewModelScope.launch {
            // Errors from an earlier attempt are cleared before loading starts.
            _uiState.value = _uiState.value.copy(error = null, playerError = null)

            try {
                val settings = settingsManager.settings.first()
                val libraryRoot = settings.localLibraryPath

                // Use shared utility for consistent ID generation
                val bookId = LibraryPaths.bookIdForPath(libraryRoot, directoryPath)

                Napier.d("Generated book ID $bookId for path: $directoryPath", tag = "PlayerVM")

                // Check if book is already in repository
                val existingBook = bookRepository.getBook(bookId).getOrNull()

                // Extract metadata from the directory
                val extractedMetadata = sharedMetadataExtractor.extractMetadata(directoryPath, platformMetadataExtractor)

                val persistentCoverPath = when {
                    // Absolute paths and file: URIs are kept as they are. An http URL gives no
                    // local cover. Any other value is joined to the folder. Example: "cover.jpg"
                    // in "/lib/Book" becomes "/lib/Book/cover.jpg".
                    extractedMetadata.coverUrl != null -> {
                        // Absolute path or file URI: use as is
                        if (extractedMetadata.coverUrl.startsWith("/")) {
                            extractedMetadata.coverUrl
                        } else if (extractedMetadata.coverUrl.startsWith("file:")) {
                            extractedMetadata.coverUrl
                        } else if (extractedMetadata.coverUrl.startsWith("http")) {
                            // Remote URLs are not stored as a local cover path
                            null
                        } else {
                            // Fallback: Assume it's a relative name in this folder
                            "$directoryPath/${extractedMetadata.coverUrl}"
                        }
                    }
                    // No cover extracted: keep the existing book's local cover
                    else -> {
                        // With no extracted cover, the stored book's local cover is kept.
                        existingBook?.localCoverPath
                    }
                }

                // Only remote cover URLs are kept as coverUrl
                var book = existingBook ?: Book(
                    id = bookId,
                    title = extractedMetadata.title ?: directoryPath.substringAfterLast('/').ifBlank {
                        "Local Audio"
                    },
                    author = extractedMetadata.author,
                    narrator = extractedMetadata.narrator,
                    series = extractedMetadata.series,
                    seriesId = null,
                    seriesNumber = extractedMetadata.seriesNumber,
                    genres = extractedMetadata.genres,
                    description = extractedMetadata.description,
                    duration = extractedMetadata.duration,
                    rating = extractedMetadata.rating,
                    publishedYear = extractedMetadata.publishedYear,
                    coverUrl = extractedMetadata.coverUrl?.takeIf { it.startsWith("http") } ?: "",
                    downloadUrl = "",
                    fileSize = null,
                    dateAdded = ""
                )

                // Prefer non-null extracted values, fall back to the stored ones
                book = book.copy(
                    title = extractedMetadata.title ?: book.title,
                    author = extractedMetadata.author ?: book.author,
                    narrator = extractedMetadata.narrator ?: book.narrator,
                    series = extractedMetadata.series ?: book.series,
                    seriesNumber = extractedMetadata.seriesNumber ?: book.seriesNumber,
                    genres = extractedMetadata.genres.takeIf { it.isNotEmpty() } ?: book.genres,
                    description = extractedMetadata.description ?: book.description,
                    duration = extractedMetadata.duration ?: book.duration,
                    rating = extractedMetadata.rating ?: book.rating,
                    publishedYear = extractedMetadata.publishedYear ?: book.publishedYear,
                    coverUrl = extractedMetadata.coverUrl?.takeIf { it.startsWith("http") } ?: book.coverUrl,
                    isDownloaded = true,
                    contentPath = directoryPath,
                    localCoverPath = persistentCoverPath
                )

                // loadBook launches its own coroutine, so the refresh below can run at the same
                // time as the load.
                loadBook(book)

                // Persist in background without blocking playback
                viewModelScope.launch {
                    refreshScannedBook(book, directoryPath)
                }
            } catch (e: Exception) {
                // Map the exception to a user-facing error
                val errorInfo = when {
                    // A missing file cannot be retried. Permission and other failures are marked
                    // retryable.
                    e.isFileNotFound() -> PlayerError(
                        message = getString("player_error_audio_file_not_found"),
                        severity = ErrorSeverity.ERROR,
                        isRetryable = false,
                        errorCode = "FILE_NOT_FOUND"
                    )
                    e.isPermissionDenied() -> PlayerError(
                        message = getString("player_error_permission_denied"),
                        severity = ErrorSeverity.ERROR,
                        isRetryable = true,
                        errorCode = "PERMISSION_DENIED"
                    )
                    else -> PlayerError(
                        message = UserErrors.message(e),
                        severity = ErrorSeverity.ERROR,
                        isRetryable = true,
                        errorCode = "LOAD_FAILED"
                    )
                }

                // Clearing lastLoadedBook makes retryLoadBook show its no-target warning after
                // this failure.
                _uiState.update {
                    it.copy(
                        lastLoadedBook = null,
                        isLoadingBook = false,
                        error = errorInfo.message,
                        playerError = errorInfo,
                        loadingMessage = null
                    )
                }
                Napier.e("Error loading book from directory: ${e.message}", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Get list of all library books.
     */
    suspend fun getLibraryBooks(): List<Book> {
        // A repository failure becomes an empty list.
        return bookRepository.getAllBooks().getOrNull() ?: emptyList()
    }


    fun switchToBookByFuzzyName(spokenName: String) {
        viewModelScope.launch {
            // A repository failure or an empty match quietly does nothing.
            val books = bookRepository.getAllBooks().getOrNull() ?: return@launch
            val match = FuzzyMatch.bestMatch(spokenName, books) { it.title }
            if (match != null) {
                // Matches are loaded with autoPlay set.
                loadBook(match, autoPlay = true)
            }
        }
    }

    fun loadBook(book: Book, isMetadataRefresh: Boolean = false, autoPlay: Boolean = false) {
        // Incremented before the launch, so the latest call always holds the highest id.
        val requestId = ++activeLoadBookRequestId
        loadBookJob = viewModelScope.launch {
            loadBookWork(this, book, requestId, isMetadataRefresh, autoPlay)
        }
    }

    fun loadBookById(bookId: Int, startPositionMs: Long? = null, autoPlay: Boolean = false) {
        viewModelScope.launch {
            loadBookByIdSuspend(bookId, startPositionMs, autoPlay)
        }
    }

    // Finds a downloaded local copy of the requested book, first by API id, then by title/author.
    internal suspend fun resolvePlayableBook(book: Book?, requestedBookId: Int): Book? {
        // A downloaded book with a content path is used as given.
        if (book.isPlayableLocalBook()) return book

        val localBooks = bookRepository.getLocalBooks().getOrNull().orEmpty()

        // First choice: a playable local copy whose API id equals the requested id.
        localBooks.firstOrNull { it.isPlayableLocalBook() && it.apiId == requestedBookId }?.let { return it }

        // With no source book and no API-id match, null is returned.
        val sourceBook = book ?: return book
        // Second choice: a playable local book with the same normalised title and author.
        val requestedKey = sourceBook.playbackMatchKey()
        val resolved = localBooks
            .filter { it.isPlayableLocalBook() }
            .firstOrNull { it.playbackMatchKey() == requestedKey }
            ?: return book

        Napier.i(
            "Resolved requested bookId=$requestedBookId to local playable bookId=${resolved.id} via title/author match",
            tag = "PlayerVM",
        )

        // Links the local copy to the requested id when it has no API id yet, so the next lookup
        // matches on the first choice.
        if (resolved.apiId == null && resolved.id != requestedBookId) {
            bookRepository.updateApiIds(
                bookId = resolved.id,
                apiId = requestedBookId,
                authorId = sourceBook.authorId,
                seriesId = sourceBook.seriesId,
            )
        }

        // The returned copy always carries an API id, even if the repository update above did not
        // persist.
        return resolved.copy(apiId = resolved.apiId ?: requestedBookId)
    }

    internal fun Book?.isPlayableLocalBook(): Boolean =
        this != null && isDownloaded && !contentPath.isNullOrBlank()

    internal fun Book.playbackMatchKey(): String =
        "${title.normalizedPlaybackKey()}|${author.normalizedPlaybackKey()}"

    internal fun String?.normalizedPlaybackKey(): String =
        orEmpty().trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")


    /**
     * Restore the last played book and its position from persisted state.
     *
     * The restore flow:
     * 1. Load the book
     * 2. Wait while the restore flag is still set (at most 5 seconds)
     * 3. Wait an additional second for the player to be ready
     * 4. Apply the stored position as a single seek operation
     *
     * The uiState.isRestoring flag is set at the start; it is cleared here only
     * when there is no saved book or when the restore fails.
     *
     * @return True if there was no saved book to restore, false otherwise
     */
    fun restoreLastPlayedBook(): Deferred<Boolean> = viewModelScope.async {
        // Set before any suspension, so the UI shows restoring from the first frame.
        _uiState.value = _uiState.value.copy(
            isRestoring = true
        )
        
        try {
            val savedState = playerStateManager.getLastPlayedBook()
            if (savedState == null) {
                // Restoration complete (no book to restore)
                _uiState.value = _uiState.value.copy(isRestoring = false)
                // true means there was nothing to restore. Every other outcome returns false.
                return@async true
            }
            
            // Fetch full book data from repository if available, otherwise use saved state
            val storedBook = try {
                bookRepository.getBook(savedState.bookId).getOrNull()
            } catch (e: Throwable) {
                // Any failure to read the stored book falls back to a minimal book built from the
                // saved state. It is marked downloaded with the saved content path.
                null
            } ?: Book(
                savedState.bookId,
                savedState.title ?: "Unknown",
                savedState.author,
                null,
                null,
                null,
                null,
                null,
                emptyList(),
                null,
                null,
                null,
                null,
                "",
                "",
                null,
                "",
                isDownloaded = true,
                contentPath = savedState.contentPath
            )
            
            // Modify the book to include the saved position
            val book = storedBook.copy(
                positionMs = savedState.positionMs
            )

            // Mark that a restore is in progress
            isRestoringProgress = true
            
            // Load the book
            loadBook(book)
            
            // Wait while the restore flag is set (check every 100ms, max 5 seconds)
            var waitTime = 0
            // At most 50 checks of 100 ms each, ending early once isRestoringProgress is cleared.
            while (isRestoringProgress && waitTime < 5000) {
                delay(100)
                waitTime += 100
            }
            
            // Give the player extra time to be ready
            delay(LOAD_PREPARATION_DELAY_MS)
            
            // Seek to restored position
            if (savedState.positionMs > 0) {
                // Set again so that progress saves stay blocked while the seek settles. Worst
                // case, a restore takes about 5_000 + 1_000 + 500 ms.
                isRestoringProgress = true
                audioPlayer.seekTo(savedState.positionMs)
                delay(SEEK_COMPLETION_DELAY_MS)
            }
            
            isRestoringProgress = false

        } catch (e: Exception) {
            // On failure the restoring flag is cleared here, and isRestoringProgress is left as it
            // was.
            Napier.e("Failed to restore last played book: ${e.message}", e, tag = "PlayerViewModel")
            _uiState.value = _uiState.value.copy(
                isRestoring = false
            )
        }
        false
    }

    
    /**
     * Retry loading the last loaded book.
     *
     * Uses [PlayerUiState.lastLoadedBook] as the target book. If there is none,
     * a non-recoverable warning is shown instead.
     */
    fun retryLoadBook() {
        val book = _uiState.value.lastLoadedBook

        if (book != null) {
            // Reloads the stored book object with default flags, so autoPlay is false.
            loadBook(book)
        } else {
            val message = getString("player_error_no_book_loaded")
            // The warning is not retryable, since there is no book to retry.
            _uiState.value = _uiState.value.copy(
                error = message,
                playerError = PlayerError(
                    message = message,
                    severity = ErrorSeverity.WARNING,
                    isRetryable = false,
                    errorCode = "NO_RETRY_TARGET"
                )
            )
        }
    }

    /**
     * Clear the current error without taking any action.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, playerError = null)
    }

    /**
     * Repair an incomplete download by downloading the book again.
     *
     * This method:
     * 1. Clears any existing error state
     * 2. Starts a fresh download via DownloadManager, unless one is already running
     *
     * @param book The book with an incomplete download
     */
    fun repairIncompleteDownload(book: Book) {
        viewModelScope.launch {
            // Clear error state
            clearError()

            // Start a fresh download (if not already downloading)
            if (!downloadManager.isDownloading(book.id)) {
                // The isDownloading check stops a second download of the same book.
                downloadManager.startDownload(book)
            }
        }
    }

    // ========== PlayerCommandHandler implementation ==========

    override fun play() {
        // Reads the UI's copy of the state, so it follows the state last published to the UI.
        if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
            togglePlayPause()
        }
    }


    override fun pause() {
        val currentState = _uiState.value.playbackInfo.state
        if (currentState == PlaybackState.PLAYING) {
            togglePlayPause()
        } else {
            // Just ensure it's paused
            viewModelScope.launch(Dispatchers.Main) {
                audioPlayer.pause()
            }
        }
    }

    override suspend fun pauseAndPersistForShutdown() {
        val info = audioPlayer.playbackInfo.value
        val book = info.book ?: return
        // Only a playing book is paused and logged. Otherwise nothing happens.
        if (info.state != PlaybackState.PLAYING) return

        // The suppression flag is set before pausing, so this pause is logged once, by this
        // method, at the shutdown-time position.
        suppressNextPauseLogForBookId = book.id
        val pauseResult = audioPlayer.pause()
        if (pauseResult.isSuccess) {
            val now = PlatformTime.currentTimeMillis()
            // The event source is read through consumeSource just after a successful pause.
            val source = EventSourceTracker.consumeSource()
            logConfirmedPause(
                book = book,
                positionMs = info.totalBookPositionMs,
                speed = info.playbackSpeed,
                source = source.name,
                now = now
            )
        }
        pauseResult.onFailure { error ->
            suppressNextPauseLogForBookId = null
            Napier.w("Failed to pause during shutdown: ${error.message}", tag = "PlayerVM")
        }
    }

    override fun recordPlayStarted() {
    }

    override fun togglePlayPause() {
        val currentPlaybackInfo = _uiState.value.playbackInfo
        val currentState = currentPlaybackInfo.state
        val currentBook = currentPlaybackInfo.book

        // With no book, a toggle is logged and ignored.
        if (currentBook == null) {
            Napier.w("Cannot toggle playback: no book loaded", tag = "PlayerVM")
            return
        }

        // Set optimistic state instantly
        val optimisticState = if (currentState == PlaybackState.PLAYING) {
            PlaybackState.PAUSED
        } else {
            PlaybackState.PLAYING
        }
        // The optimistic state makes the UI flip at once, before the player confirms.
        _uiState.update { it.copy(optimisticPlaybackState = optimisticState) }

        viewModelScope.launch(Dispatchers.Main) {
            // The state and book captured at tap time are passed, so the action follows what the
            // user saw.
            togglePlayPauseAction(currentState, currentBook)
        }
    }

    /** Track position when slider drag started (for accurate history logging) */
    fun startSliderDrag() {
        isSliderDragging = true
        // Records where the drag started, so endSliderDrag can log the whole move as one history
        // event.
        sliderDragStartPosition = _uiState.value.playbackInfo.totalBookPositionMs
    }

    /** Log slider drag end with accurate start-to-end position */
    fun endSliderDrag(finalPosition: Long) {
        if (isSliderDragging && sliderDragStartPosition != null) {
            viewModelScope.launch {
                addHistoryEvent(
                    eventType = HistoryEventType.SEEK_SLIDER,
                    metadata = mapOf(
                        "type" to "slider",
                        "from_position" to sliderDragStartPosition.toString(),
                        "to_position" to finalPosition.toString(),
                        "speed" to _uiState.value.playbackInfo.playbackSpeed.toString()
                    ),
                    overridePosition = finalPosition
                )
                // Save progress right away unless playback is running
                if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
                    // While playing, regular progress saves pick up the new position, so an extra
                    // save is only needed when stopped.
                    saveCurrentProgressAsync()
                }
            }
        }
        // Both drag fields are reset whether or not an event was logged.
        isSliderDragging = false
        sliderDragStartPosition = null
    }

    /**
     * Clamp seek position to available downloaded content.
     * If the user is streaming-while-downloading, prevent skipping past what exists locally.
     */
    internal fun clampSeekPosition(positionMs: Long): Long {
        // Check if we are downloading a STREAMABLE book and trying to seek ahead
        val bookId = _uiState.value.playbackInfo.book?.id ?: return positionMs
        // Not downloading, or no progress known, means no limit.
        val progress = downloadManager.getDownloadProgress(bookId) ?: return positionMs

        // Only limit seeking while the download is still in progress
        if (progress.status != DownloadStatus.DOWNLOADING_PLAYABLE) return positionMs

        val totalSize = progress.totalBytes
        val downloaded = progress.bytesDownloaded
        val totalDuration = _uiState.value.playbackInfo.durationMs

        // A zero size or length gives no basis for an estimate, so the position passes through.
        if (totalSize <= 0 || totalDuration <= 0) return positionMs

        // Estimate downloaded duration
        val downloadedDuration = (downloaded.toDouble() / totalSize * totalDuration).toLong()

        // Keep a 2-second buffer behind the downloaded edge
        val maxSeekPosition = maxOf(0L, downloadedDuration - 2000L)

        if (positionMs > maxSeekPosition) {
            // Requested seek is too far into the future

            // Calculate wait time (approximate)
            val speed = progress.downloadSpeedBytesPerSecond.coerceAtLeast(1) // Avoid div by zero
            val remainingBytes = totalSize - downloaded
            val waitSeconds = remainingBytes / speed
            // Example: 75_000_000 bytes left at 500_000 B/s gives 150 s, shown as 2 minutes.
            val waitMinutes = waitSeconds / 60

            val waitMsg = if (waitMinutes > 0) "Estimated wait: $waitMinutes minutes." else "Download in progress."

            _uiState.update {
                it.copy(error = "Chapter is still downloading. $waitMsg")
            }

            // The seek goes to the limit instead of failing, and the message is left in the error
            // field.
            return maxSeekPosition
        }

        return positionMs
    }

    /**
     * Seek to an absolute position in the book (milliseconds).
     */
    override fun seekTo(positionMs: Long) {
        // The command-handler path always records history.
        seekTo(positionMs, true)
    }


    internal fun skipForwardAtSpeed(seconds: Int) {
        viewModelScope.launch {
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            try {
                val currentState = _uiState.value
                val currentSpeed = currentState.playbackInfo.playbackSpeed
                // Scales the requested seconds by speed and rounds them. 30 s at 1.5x gives 45; 10
                // s at 0.5x gives 5; 1 s at 0.25x rounds to 0 and is raised to 1.
                val adjustedSeconds = round(seconds * currentSpeed).toInt().coerceAtLeast(1)
                val skipAmountMs = adjustedSeconds * 1000L
                val currentPositionMs = currentState.playbackInfo.totalBookPositionMs
                val durationMs = currentState.playbackInfo.durationMs
                // Capped at durationMs, the length reported for the current playback item.
                val newPositionMs = (currentPositionMs + skipAmountMs).coerceAtMost(durationMs)

                // The undo check uses the requested seconds, not the scaled ones, so 60 counts as
                // large at any speed.
                trackUndoJump(seconds, currentPositionMs)

                // Perform the skip and record it on a background dispatcher
                launch(Dispatchers.Default) {
                    audioPlayer.seekTo(newPositionMs)
                    addHistoryEvent(
                        HistoryEventType.SEEK_FORWARD,
                        mapOf(
                            "seconds" to seconds.toString(),
                            "actual_seconds" to adjustedSeconds.toString(),
                            "speed" to currentSpeed.toString()
                        ),
                        newPositionMs
                    )
                }
            } finally {
                // This finally block runs as soon as the child has been launched, not after its
                // seek completes.
                suppressPlayPauseHistory.value = false
                val stateAfterSkip = _uiState.value.playbackInfo.state
                if (stateAfterSkip != PlaybackState.PLAYING) {
                    // If playback hasn't started, persist the newly adjusted position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
    }

    internal fun skipBackwardAtSpeed(seconds: Int) {
        viewModelScope.launch {
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            try {
                val currentState = _uiState.value
                val currentSpeed = currentState.playbackInfo.playbackSpeed
                val adjustedSeconds = round(seconds * currentSpeed).toInt().coerceAtLeast(1)
                val skipAmountMs = adjustedSeconds * 1000L
                val currentPositionMs = currentState.playbackInfo.totalBookPositionMs
                // Never goes below the start of the book.
                val newPositionMs = (currentPositionMs - skipAmountMs).coerceAtLeast(0)

                trackUndoJump(seconds, currentPositionMs)

                // Perform the skip and record it on a background dispatcher
                launch(Dispatchers.Default) {
                    audioPlayer.seekTo(newPositionMs)
                    addHistoryEvent(
                        HistoryEventType.SEEK_BACKWARD,
                        mapOf(
                            "seconds" to seconds.toString(),
                            "actual_seconds" to adjustedSeconds.toString(),
                            "speed" to currentSpeed.toString()
                        ),
                        newPositionMs
                    )
                }
            } finally {
                suppressPlayPauseHistory.value = false
                val stateAfterSkip = _uiState.value.playbackInfo.state
                if (stateAfterSkip != PlaybackState.PLAYING) {
                    // If playback hasn't started, persist the newly adjusted position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
    }

    /**
     * Track an undo jump if the skip is large (>30s) or part of a sequence (rapid successive jumps).
     */
    internal fun trackUndoJump(seconds: Int, positionBeforeJump: Long) {
        val now = PlatformTime.currentTimeMillis()
        // Example: a 60 s skip at t=0 records position 100_000. A 10 s skip at t=2_000 joins the
        // sequence and keeps 100_000. Undo at t=4_000 returns to 100_000. A lone 10 s skip is not
        // tracked.
        val isLargeJump = seconds > 30
        val isSequenceJump = (now - undoJumpLastJumpMs) < UNDO_JUMP_WINDOW_MS
        if (!isLargeJump && !isSequenceJump) return

        // Only capture the position before the first jump in a sequence
        if (undoJumpPosition == null) {
            // Only the first jump of a sequence sets the return position, so undo goes back to
            // where the run of jumps began.
            undoJumpPosition = positionBeforeJump
        }
        undoJumpLastJumpMs = now

        // Signal UI to show undo button
        _uiState.update { it.copy(canUndoJump = true) }

        // Reset expiry timer
        undoJumpExpiryJob?.cancel()
        // The expiry clears the return position and the button. It leaves undoJumpLastJumpMs as it
        // was, but by then the 3_000 ms window has passed too.
        undoJumpExpiryJob = viewModelScope.launch {
            delay(UNDO_JUMP_EXPIRY_MS)
            // Window expired — clear undo state
            undoJumpPosition = null
            _uiState.update { it.copy(canUndoJump = false) }
        }
    }

    fun seekTo(positionMs: Long, recordHistory: Boolean) {
        viewModelScope.launch {
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            // Captured before clamping, so history records the position actually left.
            val fromPosition = _uiState.value.playbackInfo.totalBookPositionMs
            if (!isSliderDragging && recordHistory) {
                // Int.MAX_VALUE always counts as a large jump, so every recorded seek can be
                // undone.
                trackUndoJump(Int.MAX_VALUE, fromPosition)
            }
            try {
                // While a download is in progress, the requested position may be moved back to the
                // downloaded limit.
                val finalPositionMs = clampSeekPosition(positionMs)

                audioPlayer.seekTo(finalPositionMs)

                if (!isSliderDragging && recordHistory) {
                    addHistoryEvent(
                        HistoryEventType.SEEK_SLIDER,
                        mapOf(
                            "type" to "slider",
                            "from_position" to fromPosition.toString(),
                            "to_position" to finalPositionMs.toString(),
                            "speed" to _uiState.value.playbackInfo.playbackSpeed.toString()
                        ),
                        finalPositionMs
                    )
                }
            } finally {
                suppressPlayPauseHistory.value = false
                val stateAfterSeek = _uiState.value.playbackInfo.state
                if (stateAfterSeek != PlaybackState.PLAYING) {
                    // When not playing after a seek, persist the position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
        // Runs right after the launch, so the bookmark sheet closes without waiting for the seek.
        hideBookmarks()
    }

    override fun skipForward(seconds: Int) {
        skipForwardAtSpeed(seconds)
    }

    override fun skipBackward(seconds: Int) {
        skipBackwardAtSpeed(seconds)
    }

    fun skipForward10Seconds() {
        skipForwardAtSpeed(10)
    }

    fun skipBackward10Seconds() {
        skipBackwardAtSpeed(10)
    }

    fun skipForward1Minute() {
        skipForwardAtSpeed(60)
    }

    fun skipBackward1Minute() {
        skipBackwardAtSpeed(60)
    }

    fun skipForward10Minutes() {
        skipForwardAtSpeed(600)
    }

    fun skipBackward10Minutes() {
        skipBackwardAtSpeed(600)
    }


    fun undoLastJump() {
        // Nothing to undo once the window has expired.
        val originalPosition = undoJumpPosition ?: return

        // All undo state is cleared before seeking, so a second tap does nothing. The undo is not
        // logged as history.
        undoJumpExpiryJob?.cancel()
        undoJumpPosition = null
        undoJumpLastJumpMs = 0L

        _uiState.update {
            it.copy(
                canUndoJump = false
            )
        }

        viewModelScope.launch {
            audioPlayer.seekTo(originalPosition)
        }
    }

    fun start5xForwardSpeed() {
        if (is5xSpeedActive) return

        // The speed and play state are saved so the stop methods can restore them.
        originalPlaybackSpeed = _uiState.value.playbackInfo.playbackSpeed
        wasPlayingBeforeHighSpeed =
            _uiState.value.playbackInfo.state == com.draroren.librarian.domain.audio.PlaybackState.PLAYING
        is5xSpeedActive = true
        isBackwardDirection = false
        // The UI is shown the pre-scan state while the scan runs.
        cachedPlaybackStateForHighSpeed = _uiState.value.playbackInfo.state

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = true,
                stateBeforeHighSpeedSeek = _uiState.value.playbackInfo.state
            )

        addHistoryEvent(
            HistoryEventType.SEEK_FORWARD,
            mapOf("fast" to "true")
        )

        viewModelScope.launch {
            // A paused book is started so the scan's seeks play through.
            if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.play()
            }
            startHighSpeedSeeking()
        }
    }

    fun stop5xForwardSpeed() {
        if (!is5xSpeedActive) return

        // Order: the flag drops first so the loop condition fails, then the job is cancelled and
        // the seek time is stamped.
        is5xSpeedActive = false
        stopHighSpeedSeeking()
        lastSeekTimestampMs = PlatformTime.currentTimeMillis()

        val stateToRestore = cachedPlaybackStateForHighSpeed
        cachedPlaybackStateForHighSpeed = null

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = false,
                stateBeforeHighSpeedSeek = stateToRestore
                    ?: _uiState.value.stateBeforeHighSpeedSeek
            )

        viewModelScope.launch {
            // The speed is restored before deciding between play and pause.
            audioPlayer.setPlaybackSpeed(originalPlaybackSpeed)

            // Resume if playback was running before the fast seek, otherwise pause again
            // unless the player was already playing when seeking started.
            if (stateToRestore == com.draroren.librarian.domain.audio.PlaybackState.PLAYING) {
                audioPlayer.play()
            } else if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.pause()
            }

            // The value kept above is cleared once play or pause has been issued, so the player's
            // own state shows again.
            _uiState.value =
                _uiState.value.copy(
                    stateBeforeHighSpeedSeek = null
                )

            // Saves the position the scan ended on.
            saveCurrentProgressAsync()
        }
    }

    fun start5xBackwardSpeed() {
        if (is5xSpeedActive) return

        originalPlaybackSpeed = _uiState.value.playbackInfo.playbackSpeed
        wasPlayingBeforeHighSpeed =
            _uiState.value.playbackInfo.state == com.draroren.librarian.domain.audio.PlaybackState.PLAYING
        is5xSpeedActive = true
        // Backward scanning differs from forward only in this flag, which the loop reads each
        // step.
        isBackwardDirection = true
        cachedPlaybackStateForHighSpeed = _uiState.value.playbackInfo.state

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = true,
                stateBeforeHighSpeedSeek = _uiState.value.playbackInfo.state
            )

        addHistoryEvent(
            HistoryEventType.SEEK_BACKWARD,
            mapOf("fast" to "true")
        )

        viewModelScope.launch {
            if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.play()
            }
            startHighSpeedSeeking()
        }
    }

    fun stop5xBackwardSpeed() {
        if (is5xSpeedActive) {
            is5xSpeedActive = false
            // Also resets the direction to forward, so a later forward scan does not inherit it.
            isBackwardDirection = false
            stopHighSpeedSeeking()
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            val previousState = cachedPlaybackStateForHighSpeed
            cachedPlaybackStateForHighSpeed = null
            _uiState.value = _uiState.value.copy(
                isHighSpeedSeeking = false,
                stateBeforeHighSpeedSeek = previousState ?: _uiState.value.stateBeforeHighSpeedSeek
            )
            viewModelScope.launch {
                // Restore the speed and the play state from before the high-speed seek
                audioPlayer.setPlaybackSpeed(originalPlaybackSpeed)
                if (previousState == PlaybackState.PLAYING) {
                    audioPlayer.play()
                } else if (!wasPlayingBeforeHighSpeed) {
                    audioPlayer.pause()
                }
                // The value shown above is cleared once the restore is done.
                _uiState.value = _uiState.value.copy(stateBeforeHighSpeedSeek = null)
                saveCurrentProgressAsync()
            }
        }
    }

    internal fun startHighSpeedSeeking() {
        // Any running loop is stopped first, so only one scan moves the position.
        stopHighSpeedSeeking()
        highSpeedUpdateJob = viewModelScope.launch {
            // Seek 3 seconds every 100ms while high-speed mode is active
            while (is5xSpeedActive) {
                // Every 100 ms the position moves 3_000 ms, which is about 30 s of book per
                // second. It is clamped to 0 or durationMs.
                delay(100)
                val currentPosition = _uiState.value.playbackInfo.totalBookPositionMs
                val maxPosition = _uiState.value.playbackInfo.durationMs
                val seekAmount = 3000L
                val newPosition = if (isBackwardDirection) {
                    (currentPosition - seekAmount).coerceAtLeast(0L)
                } else {
                    (currentPosition + seekAmount).coerceAtMost(maxPosition)
                }
                audioPlayer.seekTo(newPosition)
            }
        }
    }

    internal fun stopHighSpeedSeeking() {
        // Cancelling at the delay ends the loop even between checks of is5xSpeedActive.
        highSpeedUpdateJob?.cancel()
        highSpeedUpdateJob = null
    }

    override fun nextChapter() {
        viewModelScope.launch {
            // Track position before chapter change
            val playbackInfo = _uiState.value.playbackInfo
            // Position, speed and chapter are captured before the move, for the history entry.
            val fromPosition = playbackInfo.totalBookPositionMs
            val speedBefore = playbackInfo.playbackSpeed
            val chapterBefore = playbackInfo.currentChapter

            val result = audioPlayer.nextChapter()
            if (result.isSuccess) {
                // The 100 ms wait lets the UI state reflect the new chapter before it is read.
                delay(100)
                // Get chapter info after change
                val chapterAfter = _uiState.value.playbackInfo.currentChapter
                val toPosition = _uiState.value.playbackInfo.totalBookPositionMs
                val metadata = buildMap {
                    put("type", "chapter")
                    put("from_position", fromPosition.toString())
                    put("to_position", toPosition.toString())
                    put("speed", speedBefore.toString())
                    chapterBefore?.let { put("from_chapter", it.index.toString()) }
                    chapterAfter?.let { put("to_chapter", it.index.toString()) }
                }
                addHistoryEvent(com.draroren.librarian.domain.model.HistoryEventType.SEEK_FORWARD, metadata, toPosition)
            } else {
                // Navigation failed: jump to end minus 250ms
                val durationMs = playbackInfo.durationMs
                    .takeIf { it > 0 } ?: playbackInfo.totalBookDurationMs
                if (durationMs > 0) {
                    val targetPos = (durationMs - 250).coerceAtLeast(0)
                    audioPlayer.seekTo(targetPos)
                    addHistoryEvent(com.draroren.librarian.domain.model.HistoryEventType.SEEK_FORWARD, mapOf("type" to "book_end"))
                }
            }
            // Save progress unless playback is running
            if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
                saveCurrentProgressAsync()
            }
        }
    }


    override fun previousChapter() {
        viewModelScope.launch {
            val currentInfo = _uiState.value.playbackInfo
            val fromChapter = currentInfo.currentChapter
            val fromPosition = currentInfo.totalBookPositionMs
            val speed = currentInfo.playbackSpeed

            // Try to go to previous chapter
            val hasPreviousChapter = audioPlayer.previousChapter().isSuccess

            if (hasPreviousChapter) {
                delay(100) // Wait briefly before reading the updated playback info
                val updatedInfo = _uiState.value.playbackInfo
                val toChapter = updatedInfo.currentChapter
                val toPosition = updatedInfo.totalBookPositionMs

                val metadata =
                    mutableMapOf(
                        "type" to "chapter",
                        "from_position" to fromPosition.toString(),
                        "to_position" to toPosition.toString(),
                        "speed" to speed.toString(),
                    )
                if (fromChapter != null) metadata["from_chapter"] = fromChapter.index.toString()
                if (toChapter != null) metadata["to_chapter"] = toChapter.index.toString()
                addHistoryEvent(HistoryEventType.SEEK_BACKWARD, metadata, overridePosition = toPosition)
            } else {
                // If moving to the previous chapter failed, go to start of book
                audioPlayer.seekTo(0L)
                addHistoryEvent(
                    HistoryEventType.SEEK_BACKWARD,
                    mapOf("type" to "book_start"),
                )
            }
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            // 1. Set Speed in Player
            audioPlayer.setPlaybackSpeed(speed)

            // 2. Update Global Default
            settingsManager.updatePlaybackSpeed(speed)

            // 3. Save persistence for current book
            val state = audioPlayer.playbackInfo.value
            val book = state.book
            if (book != null) {
                try {
                    // Copies the stored record, falling back to the in-memory book, so only speed
                    // and timestamp change.
                    val dbBook = bookRepository.getBook(book.id).getOrNull() ?: book
                    val updatedBook = dbBook.copy(
                        playbackSpeed = speed,
                        lastUpdatedAt = PlatformTime.currentTimeMillis()
                    )
                    bookRepository.updateBookLocally(updatedBook)
                    
                    val position = state.totalBookPositionMs
                    // The position sent with the speed change comes from the snapshot read above.
                    eventSyncManager?.queueSpeedChange(book.id, position, speed, book.contentPath, book)
                } catch (e: Throwable) {
                    // Cancellation is rethrown. Other failures are only logged, after the player
                    // and default were already updated.
                    if (e is CancellationException) throw e
                    Napier.e("setPlaybackSpeed failed: ${e.message}", e, "PlayerVM")
                }
            }
        }
    }
    

    fun setPitch(semitones: Float) {
        viewModelScope.launch {
            audioPlayer.setPitch(semitones)
            settingsManager.updatePitchSemitones(semitones)
            // No book means only the player and the default are updated. Unlike speed, no sync
            // event is queued.
            val book = audioPlayer.playbackInfo.value.book ?: return@launch
            try {
                // Falls back to the playing book when the stored one can't be loaded
                val fresh = bookRepository.getBook(book.id).getOrNull() ?: book
                // Copies from the stored record so that only pitch and lastUpdatedAt change on it.
                bookRepository.updateBookLocally(
                    fresh.copy(pitchSemitones = semitones, lastUpdatedAt = PlatformTime.currentTimeMillis())
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("setPitch failed: ${e.message}", e, TAG)
            }
        }
    }

    fun showPlayerMenu() {
        _uiState.update { it.copy(showPlayerMenu = true) }
    }
    fun hidePlayerMenu() {
        _uiState.update { it.copy(showPlayerMenu = false) }
    }
    fun updateActiveSkin(id: String, displayName: String) {
        _uiState.update { it.copy(activeSkinId = id, activeSkinDisplayName = displayName) }
    }

    fun showSpeedSelector() {
        // The sheet toggles below use plain .value assignment on the UI state.
        _uiState.value = _uiState.value.copy(showSpeedSelector = true)
    }

    fun hideSpeedSelector() {
        _uiState.value = _uiState.value.copy(showSpeedSelector = false)
    }

    fun showSleepTimer() {
        _uiState.value = _uiState.value.copy(showSleepTimer = true)
    }

    fun hideSleepTimer() {
        _uiState.value = _uiState.value.copy(showSleepTimer = false)
    }

    fun showCoverFullscreen() {
        _uiState.value = _uiState.value.copy(showCoverFullscreen = true)
    }

    fun hideCoverFullscreen() {
        _uiState.value = _uiState.value.copy(showCoverFullscreen = false)
    }

    override fun startSleepTimer(durationMs: Long) {
        viewModelScope.launch {
            // The sheet is hidden before the timer starts, whether or not it succeeds.
            _uiState.value = _uiState.value.copy(showSleepTimer = false)
            audioPlayer.sleepTimer.start(durationMs).fold(
                onSuccess = {
                    val minutes = durationMs / 60_000
                    if (minutes > 0) {
                        addHistoryEvent(HistoryEventType.SLEEP_TIMER_START, mapOf("minutes" to minutes.toString()))
                    }
                    Napier.i("Sleep timer started: ${durationMs}ms", tag = "PlayerViewModel")
                },
                onFailure = { e ->
                    Napier.e("Failed to start sleep timer: ${e.message}", tag = "PlayerViewModel")
                }
            )
        }
    }

    override fun extendSleepTimer(additionalMs: Long) {
        viewModelScope.launch {
            // Time is added to the running timer through the player's SleepTimer.
            audioPlayer.sleepTimer.addTime(additionalMs)
        }
    }

    override fun cancelSleepTimer() {
        viewModelScope.launch {
            audioPlayer.sleepTimer.cancel()
        }
    }

    fun showBugReportDialog() {
        _uiState.value = _uiState.value.copy(showBugReport = true)
    }

    /**
     * Without a bug-report manager, this reports no trouble.
     */
    fun hasDownloadTrouble(): Boolean = bugReportManager?.hasDownloadTrouble() ?: false

    fun hideBugReportDialog() {
        _uiState.value = _uiState.value.copy(showBugReport = false)
    }

    fun submitBugReport(
        category: FeedbackCategory,
        message: String,
        includeRelatedData: Boolean,
        includeFullData: Boolean,
        onResult: (success: Boolean, error: String?) -> Unit
    ) {
        viewModelScope.launch {
            val bm = bugReportManager
            if (bm == null) {
                // Without a manager the callback reports failure with a fixed message.
                onResult(false, "Feedback not available")
                return@launch
            }
            // submit already reports failure through its Result
            val result = bm.submit(category, message, includeRelatedData, includeFullData)
            if (result.isSuccess) {
                onResult(true, null)
            } else {
                // The failure text goes through UserErrors, the same as other user-facing errors
                // here.
                onResult(false, UserErrors.message(result.exceptionOrNull()))
            }
        }
    }

    fun dismissShakePosition() {
        _uiState.value = _uiState.value.copy(shakePositionMessage = null)
    }

    fun showBookmarks() {
        // Both loading flags are set before starting the loads. The history load is called without
        // its own spinner since the flag is already on.
        _uiState.value = _uiState.value.copy(
            isLoadingBookmarks = true,
            isLoadingHistory = true,
            showBookmarks = true
        )
        loadBookmarks()
        loadHistoryEvents(false)
    }

    fun hideBookmarks() {
        _uiState.value = _uiState.value.copy(showBookmarks = false)
    }

    fun showCreateBookmark() {
        _uiState.value = _uiState.value.copy(showCreateBookmark = true)
    }

    fun hideCreateBookmark() {
        _uiState.value = _uiState.value.copy(showCreateBookmark = false)
    }

    fun showChapterSelector() {
        _uiState.value = _uiState.value.copy(showChapterSelector = true)
    }

    fun hideChapterSelector() {
        _uiState.value = _uiState.value.copy(showChapterSelector = false)
    }

    fun seekToChapter(chapter: Chapter) {
        viewModelScope.launch {
            val st = _uiState.value
            val fromMs = st.playbackInfo.totalBookPositionMs
            val speed = st.playbackInfo.playbackSpeed
            // The chapter start is clamped to the downloaded limit, so the target may land before
            // the chapter.
            val targetMs = clampSeekPosition(chapter.startTimeMs)

            // Unlike seekTo, this jump is not offered for undo.
            audioPlayer.seekTo(targetMs)
            addHistoryEvent(
                HistoryEventType.CHAPTER_JUMP,
                mapOf(
                    "chapter_title" to chapter.title,
                    "chapter_index" to chapter.index.toString(),
                    "from_position" to fromMs.toString(),
                    "to_position" to targetMs.toString(),
                    "speed" to speed.toString()
                ),
                targetMs
            )
            // The selector closes after the seek and history call, not before.
            hideChapterSelector()
        }
    }

    /**
     * Enter drive mode and persist the drive mode settings.
     * @param isBrightTheme whether drive mode uses the bright theme
     */
    fun enterDriveMode(isBrightTheme: Boolean = false) {
        // The UI changes first. Persistence runs asynchronously, and tracking fires right away.
        _uiState.value = _uiState.value.copy(
            isDriveModeActive = true,
            driveModeIsBrightTheme = isBrightTheme
        )
        viewModelScope.launch {
            settingsManager.updateDriveModeActive(true)
            settingsManager.updateDriveModeBrightTheme(isBrightTheme)
        }
        // Only entering drive mode is tracked. Exiting is not.
        actionTracker?.trackDriveModeActivated()
    }

    /**
     * Exit drive mode - return to normal player UI.
     */
    fun exitDriveMode() {
        _uiState.value = _uiState.value.copy(isDriveModeActive = false)
        viewModelScope.launch {
            settingsManager.updateDriveModeActive(false)
        }
    }


    fun toggleDriveModeBrightness() {
        val newBrightTheme = !_uiState.value.driveModeIsBrightTheme
        // The new value is computed once and used for both the UI and the settings, so they stay
        // the same.
        _uiState.value = _uiState.value.copy(driveModeIsBrightTheme = newBrightTheme)
        viewModelScope.launch {
            settingsManager.updateDriveModeBrightTheme(newBrightTheme)
        }
    }

    fun toggleSkinPlayerShowTimeRemaining() {
        viewModelScope.launch {
            // Reads the persisted value, not UI state, before flipping it.
            val current = settingsManager.settings.first().skinPlayerShowTimeRemaining
            settingsManager.updateSkinPlayerShowTimeRemaining(!current)
        }
    }

    fun cycleSkinPlayerChapterTimeMode() {
        viewModelScope.launch {
            val current = settingsManager.settings.first().skinPlayerChapterTimeMode
            // Cycles 0, 1, 2, 0.
            settingsManager.updateSkinPlayerChapterTimeMode((current + 1) % 3)
        }
    }

    fun createBookmark(
        title: String = "",
        note: String = ""
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            // Reads the player when the coroutine runs, so the position may be a moment later than
            // the tap.
            val playbackInfo = audioPlayer.playbackInfo.value
            val currentBook = playbackInfo.book
            val currentPosition = playbackInfo.totalBookPositionMs

            if (currentBook == null) return@launch

            try {
                val result = bookRepository.addBookmark(
                    currentBook.id,
                    currentPosition,
                    title,
                    note,
                    null,
                    null
                )

                // The success message goes through the error field, which is also used for
                // problems.
                result
                    .onSuccess {
                        // Reload bookmarks to reflect the change
                        loadBookmarks()

                        // Show success message
                        _uiState.update { it.copy(
                            error = "Bookmark created",
                            showCreateBookmark = false
                        ) }

                        // Record action for tracking
                        actionTracker?.trackBookmarkCreated(currentBook.id)

                        // The id has the form "bookId-position-timestamp", for example "12-45000-"
                        // followed by the current milliseconds.
                        val savedBookmarkId = "${currentBook.id}-${currentPosition}-${PlatformTime.currentTimeMillis()}"
                        viewModelScope.launch {
                            // Calls the four-argument createBookmark with the values captured
                            // above.
                            createBookmark(
                                currentBook = currentBook,
                                currentPosition = currentPosition,
                                bookmarkId = savedBookmarkId,
                                note = note
                            )
                        }
                    }.onFailure { error ->
                        _uiState.update { it.copy(
                            error = UserErrors.message(error)
                        ) }
                    }
            } catch (e: Exception) {
                _uiState.update { it.copy(
                    error = UserErrors.message(e)
                ) }
            }
        }
    }

    fun seekToBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            // Seeks to the bookmark without clamping and without undo tracking.
            audioPlayer.seekTo(bookmark.positionMs)
            addHistoryEvent(
                HistoryEventType.SEEK_SLIDER,
                mapOf(
                    "bookmark_title" to bookmark.title,
                    "target_position" to bookmark.positionMs.toString()
                )
            )
            // Close bookmark sheet after seek
            _uiState.value = _uiState.value.copy(showBookmarks = false)
        }
    }


    internal fun loadBookmarks() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                _uiState.update { it.copy(isLoadingBookmarks = true) }
                // Without a playing book the coroutine returns at this point.
                val existingBook = _uiState.value.playbackInfo.book ?: return@launch

                val bookResult = bookRepository.getBook(existingBook.id)
                // Prefers the stored book for current bookmarks, falling back to the one in the
                // player.
                val refreshedBook = bookResult.getOrNull() ?: existingBook

                val bookmarks = refreshedBook.bookmarks.map { info ->
                    Bookmark(
                        id = info.id.hashCode(),
                        bookId = refreshedBook.id,
                        positionMs = info.positionMs,
                        title = info.title,
                        note = info.note,
                        isAuto = info.isAuto,
                        createdAt = info.createdAt,
                        chapterNumber = info.chapterIndex,
                        chapterTitle = info.chapterTitle,
                        stringId = info.id
                    )
                }

                _uiState.update { it.copy(
                    isLoadingBookmarks = false,
                    playbackInfo = it.playbackInfo.copy(book = refreshedBook),
                    bookmarks = bookmarks
                ) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoadingBookmarks = false, error = UserErrors.message(e)) }
            }
        }
    }

    /**
     * Delete a bookmark
     */
    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch(Dispatchers.Default) {
            val book = _uiState.value.playbackInfo.book ?: return@launch
            // Bookmarks without a string id cannot be deleted, and are skipped.
            val bookmarkId = bookmark.stringId ?: return@launch
            try {
                val result = bookRepository.removeBookmark(book.id, bookmarkId)

                if (result.isSuccess) {
                    // Refresh bookmarks
                    loadBookmarks()
                    _uiState.update { it.copy(error = "Bookmark deleted") }

                    // Queue event for sync
                    eventSyncManager?.queueBookmarkDelete(
                        bookId = book.id,
                        positionMs = bookmark.positionMs,
                        bookmarkId = bookmarkId,
                        bookPath = book.contentPath,
                        book = book
                    )
                } else {
                    _uiState.update { it.copy(error = UserErrors.message(result.exceptionOrNull())) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = UserErrors.message(e)) }
            }
        }
    }

    /**
     * Update a bookmark
     */
    fun updateBookmark(bookmark: Bookmark, title: String, note: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val book = _uiState.value.playbackInfo.book ?: return@launch
            val bookmarkId = bookmark.stringId ?: return@launch
            try {
                // A blank note is stored as null.
                val result = bookRepository.updateBookmark(
                    bookId = book.id,
                    bookmarkId = bookmarkId,
                    title = title,
                    note = note.ifBlank { null }
                )

                if (result.isSuccess) {
                    // Refresh bookmarks
                    loadBookmarks()
                    _uiState.update { it.copy(error = "Bookmark updated") }
                } else {
                    _uiState.update { it.copy(error = UserErrors.message(result.exceptionOrNull())) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = UserErrors.message(e)) }
            }
        }
    }


    override fun onCleared() {
        Napier.i("🔴 onCleared() called - ViewModel being destroyed", tag = "PlayerVM-Lifecycle")

        // Order: timers and scan stop, then the session is checkpointed and ended, then
        // last-played is saved.
        sleepTimerJob?.cancel()
        stopHighSpeedSeeking()
        endCurrentSession()

        // A new Main scope is used because viewModelScope is cancelled when the view model is
        // cleared.
        CoroutineScope(Dispatchers.Main).launch {
            val state = _uiState.value
            val book = state.playbackInfo.book
            val totalPosition = state.playbackInfo.totalBookPositionMs

            if (book != null) {
                try {
                    // A zero position is logged as an error but still saved.
                    if (totalPosition == 0L) {
                        Napier.e(
                            "⚠️ CLEANUP ATTEMPTING TO SAVE 0ms! Book='${book.title}', State=${state.playbackInfo.state}, CurrentFilePos=${state.playbackInfo.currentPositionMs}ms",
                            tag = "PlayerVM-Cleanup"
                        )
                    }
                    Napier.i("💾 CLEANUP SAVE: Book='${book.title}', BookID=${book.id}, TotalPos=${totalPosition}ms, Path=${book.contentPath}", tag = "PlayerVM-Cleanup")
                    // The audio player is not stopped here.
                    playerStateManager.saveLastPlayedBook(book, totalPosition)
                    Napier.i("✅ CLEANUP SAVE SUCCESS: ${book.title} at ${totalPosition}ms", tag = "PlayerVM-Cleanup")
                } catch (e: Exception) {
                    Napier.e("❌ CLEANUP SAVE FAILED: ${e.message}", e, tag = "PlayerVM-Cleanup")
                }
            } else {
                Napier.w("⚠️ No book loaded during cleanup - nothing to save", tag = "PlayerVM-Cleanup")
            }
            // The shared audio player is left running so media controls keep working.
            Napier.d("PlayerViewModel cleanup complete; leaving shared audio player alive for media controls", tag = "PlayerVM-Lifecycle")
        }
        // Called last, after the cleanup coroutine has been launched.
        super.onCleared()
    }

    /**
     * Load history events for the current book from the repository.
     * Sets isLoadingHistory=true while fetching when showSpinner is set, then populates historyEvents.
     */
    internal fun loadHistoryEvents(showSpinner: Boolean = true) {
        // Without a book the spinner is cleared and nothing loads.
        val book = _uiState.value.playbackInfo.book ?: run {
            _uiState.update { it.copy(isLoadingHistory = false) }
            return
        }
        // Only show the loading spinner when explicitly requested.
        if (showSpinner) {
            _uiState.update { it.copy(isLoadingHistory = true) }
        }
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Waits up to 3_000 ms for the stored book. On timeout or null it uses the book in
                // the player.
                val freshBook = withTimeoutOrNull(3_000) {
                    fetchRepoBook(book)
                } ?: (_uiState.value.playbackInfo.book)
                val events = freshBook?.listeningHistory ?: emptyList()
                _uiState.update { it.copy(historyEvents = events, isLoadingHistory = false) }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // Failures are logged. The spinner state stays as it was.
                Napier.e("loadHistoryEvents failed: ${e.message}", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Remove a single day's worth of listening history for the given date label.
     */
    fun deleteHistoryForDate(dateLabel: String) {
        val book = _uiState.value.playbackInfo.book ?: return
        viewModelScope.launch(Dispatchers.Default) {
            // Delegates to the package-level function with this view model and the captured book.
            com.draroren.librarian.ui.screens.player.deleteHistoryForDate(dateLabel, this@PlayerViewModel, book)
        }
    }

    /**
     * Deletes a history event from the stored copy of the current book.
     *
     * Routed through BookRepository; afterwards the history events are reloaded
     * without a spinner.
     */
    fun deleteHistoryEvent(eventId: String) {
        val currentBook = _uiState.value.playbackInfo.book ?: return
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Works on the stored book. If it is missing, nothing happens.
                val repoBook = bookRepository.getBook(currentBook.id).getOrNull() ?: return@launch
                val updatedEvents = repoBook.listeningHistory.filter { it.id != eventId }

                // An unchanged count means the id was not found, and nothing is written.
                if (updatedEvents.size == repoBook.listeningHistory.size) {
                    Napier.w("History event not found: $eventId", tag = "PlayerVM")
                    return@launch
                }

                val updatedBook = repoBook.copy(
                    listeningHistory = updatedEvents,
                    lastUpdatedAt = PlatformTime.currentTimeMillis(),
                )
                bookRepository.updateFromServer(updatedBook)
                Napier.i("Deleted history event: $eventId", tag = "PlayerVM")
                // Reloads without a spinner so the list refreshes in place.
                loadHistoryEvents(showSpinner = false)
            } catch (e: Exception) {
                Napier.e("Failed to delete history event $eventId", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Adds a new history event to the book.
     *
     * This function fires off the addition to a background thread to avoid blocking
     * the playback control flow.
     *
     * @param targetBook When non-null, the event is persisted to this book instead of the
     * currently-open one.
     * @param isBrief Passed on to the created event to mark it as brief.
     */
    internal fun addHistoryEvent(
        eventType: HistoryEventType,
        metadata: Map<String, String> = emptyMap(),
        overridePosition: Long? = null,
        targetBook: Book? = null,
        isBrief: Boolean = false
    ) {
        // Fire-and-forget on Default. Callers that need the id use addHistoryEventImmediately.
        viewModelScope.launch(Dispatchers.Default) {
            addHistoryEventImmediately(eventType, metadata, overridePosition, targetBook, isBrief)
        }
    }

    /**
     * Adds a history event immediately and returns its ID, or null if it could not be added.
     *
     * @param targetBook When non-null, the event is attached to this book instead of the
     * currently-open one.
     */
    internal suspend fun addHistoryEventImmediately(
        eventType: HistoryEventType,
        metadata: Map<String, String>,
        overridePosition: Long?,
        targetBook: Book?,
        isBrief: Boolean = false
    ): String? = withContext(Dispatchers.Default) {
        val currentUiBook = _uiState.value.playbackInfo.book
        // targetBook wins over the open book, so events can be recorded for a book no longer
        // shown.
        val bookToUse = targetBook ?: currentUiBook
        if (bookToUse == null) {
            Napier.w("Dropping $eventType history event: no book to attach it to", tag = "PlayerVM")
            return@withContext null
        }
        // Defaults to the UI's current position when no override is given.
        val position = overridePosition ?: _uiState.value.playbackInfo.totalBookPositionMs

        try {
            val eventTimestamp = PlatformTime.currentTimeMillis()
            // The id has the form "timestamp-position-TYPE", for example "1000-45000-PLAY". Two
            // events of one type at the same millisecond and position share an id.
            val newEvent = HistoryEventInfo(
                id = "$eventTimestamp-$position-${eventType.name}",
                timestamp = eventTimestamp,
                positionMs = position,
                eventType = eventType,
                metadata = metadata,
                isBrief = isBrief
            )

            // Add to current session. Guarded so a session-tracking failure
            // cannot abort the persistence below.
            val session = currentSession
            // Events join the session only when it belongs to the same book.
            if (session != null && session.bookId == bookToUse.id) {
                try {
                    session.events.add(
                        HistoryEventDto(
                            id = newEvent.id,
                            bookId = bookToUse.id,
                            timestamp = newEvent.timestamp,
                            eventType = newEvent.eventType.name,
                            positionMs = newEvent.positionMs,
                            metadata = newEvent.metadata
                        )
                    )
                } catch (e: Exception) {
                    Napier.w("Failed to add event to session: ${e.message}", tag = "PlayerVM")
                }
            }

            // Update UI immediately if looking at the same book
            if (currentUiBook != null && bookToUse.id == currentUiBook.id) {
                // The UI list grows only when the event belongs to the open book.
                _uiState.update { it.copy(
                    historyEvents = it.historyEvents + newEvent
                ) }
            }

            // Persist the event on the stored book, keeping only the latest 1000 events.
            val serverBook = bookRepository.getBook(bookToUse.id).getOrNull()
            // If the stored book is missing, the event lives only in UI state and the session.
            if (serverBook != null) {
                val updatedBook = serverBook.copy(
                    listeningHistory = (serverBook.listeningHistory + newEvent).takeLast(1000),
                    lastUpdatedAt = eventTimestamp
                )
                val persisted = bookRepository.updateFromServer(updatedBook)
                if (persisted.isFailure) {
                    Napier.e("Failed to persist history event: ${persisted.exceptionOrNull()?.message}", tag = "PlayerVM")
                }
            }

            // The id is returned even if persistence failed. That failure is only logged.
            return@withContext newEvent.id
        } catch (e: Exception) {
            Napier.e("Exception adding history event: ${e.message}", tag = "PlayerVM")
            return@withContext null
        }
    }


    // ---- History Events ----
    internal suspend fun markEventBrief(book: Book, eventId: String) {
        withContext(Dispatchers.Default) {
            try {
                // 1. Update UI State (Synchronous update for immediate feedback)
                val currentUiBook = _uiState.value.playbackInfo.book
                // UI state changes first, so the list updates before the repository write.
                if (currentUiBook?.id == book.id) {
                    _uiState.update { state ->
                        state.copy(historyEvents = state.historyEvents.map {
                            if (it.id == eventId) it.copy(isBrief = true) else it
                        })
                    }
                }

                // 2. Update Repository
                val repoBook = bookRepository.getBook(book.id).getOrNull() ?: return@withContext
                
                // Update local history list
                val updatedHistory = repoBook.listeningHistory.map {
                    if (it.id == eventId) it.copy(isBrief = true) else it
                }
                
                // Store the updated book via the repository
                val updatedBook = repoBook.copy(
                    listeningHistory = updatedHistory,
                    lastUpdatedAt = com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                )
                bookRepository.updateFromServer(updatedBook)
            } catch (e: Exception) {
                Napier.e("Exception marking event brief: ${e.message}", tag = "PlayerVM")
            }
        }
    }

    /**
     * Logs a confirmed play event at the given position and remembers its ID,
     * so a quickly following pause can mark it as brief.
     */
    internal suspend fun logConfirmedPlay(book: Book, positionMs: Long, speed: Float, source: String) {
        val id = addHistoryEventImmediately(
            eventType = HistoryEventType.PLAY,
            metadata = mapOf("speed" to "$speed", "source" to source),
            overridePosition = positionMs,
            targetBook = book
        )
        // If adding failed, the id stored here is null, and a later brief pause has nothing to
        // mark.
        lastPlayEventId = id
        lastPlayEventBookId = book.id
    }

    /**
     * Logs a confirmed pause event at the given position.
     * If the play chunk was too short, the pause and the preceding play event are marked brief.
     */
    internal suspend fun logConfirmedPause(book: Book, positionMs: Long, speed: Float, source: String, now: Long) {
        // Brief means the play chunk was under 60_000 ms. Example: 20_000 accumulated plus 15_000
        // of current play gives 35_000, which is brief.
        val isBrief = !shouldKeepPlayPauseHistory(book.id, now)

        addHistoryEventImmediately(
            eventType = HistoryEventType.PAUSE,
            metadata = mapOf("speed" to "$speed", "source" to source),
            overridePosition = positionMs,
            targetBook = book,
            isBrief = isBrief
        )

        if (isBrief) {
            currentSession?.let { session ->
                if (session.bookId == book.id) {
                    // Marks the session start as cancelled. manageListeningSession clears this on
                    // the next PLAYING emission.
                    session.sessionStartCanceled = true
                }
            }
            if (lastPlayEventBookId == book.id) {
                // The matching play event is marked brief too, but only for the same book.
                lastPlayEventId?.let { markEventBrief(book, it) }
            }
        }
        // Always cleared, so each play event is paired with at most one pause.
        lastPlayEventId = null
        lastPlayEventBookId = null
    }

    internal fun shouldKeepPlayPauseHistory(bookId: Int, now: Long): Boolean {
        // No session, or a session for another book, keeps history.
        val session = currentSession ?: return true
        if (session.bookId != bookId) return true
        // After a checkpoint, accumulated time restarts from 0, so this measures only the chunk
        // since then.
        return currentChunkDurationMs(session, now) >= MIN_VISIBLE_PLAY_EVENT_MS
    }

    internal fun currentChunkDurationMs(
        session: CurrentSession,
        now: Long
    ): Long {
        // Adds the unsaved time since the last PLAYING emission, scaled by speed. Example: 40_000
        // accumulated plus 10_000 ms at 2.0x gives 60_000, which is kept.
        val currentChunk = if (session.lastState == PlaybackState.PLAYING && now > session.lastPlaybackTime) {
            ((now - session.lastPlaybackTime) * session.playbackSpeed).toLong()
        } else {
            0L
        }
        return session.accumulatedTimeMs + currentChunk
    }

    fun getChapterProgress(currentMs: Long, chapter: Chapter?): Float {
        // Example: a chapter starting at 600_000 lasting 300_000, at 750_000, gives 0.5. Positions
        // outside the chapter clamp to 0 or 1.
        if (chapter == null || chapter.durationMs <= 0) return 0f
        val chapterPosition = currentMs - chapter.startTimeMs
        return (chapterPosition.toFloat() / chapter.durationMs).coerceIn(0f, 1f)
    }

    fun getChapterTimeRemaining(currentMs: Long, chapter: Chapter?, speed: Float): String {
        if (chapter == null || chapter.durationMs <= 0) return "0:00"
        val chapterPosition = currentMs - chapter.startTimeMs
        // Converts to wall time by dividing by speed. For example, 150_000 left at 1.5x gives
        // 100_000.
        val remainingMs = (chapter.durationMs - chapterPosition) / speed
        // Negative values, past the chapter end, show as zero.
        return formatDuration(remainingMs.toLong().coerceAtLeast(0L))
    }


    internal fun manageListeningSession(info: PlaybackInfo) {
        val now = PlatformTime.currentTimeMillis()
        val book = info.book ?: return

        // Remember the latest playback state seen
        if (info.state != lastEmittedPositionEventState) {
            lastEmittedPositionEventState = info.state
        }

        if (info.state == PlaybackState.PLAYING) {
            // Check if we need to start a new session or resume existing
            val existing = currentSession

            if (existing?.bookId == book.id) {
                if (existing.sessionStartCanceled) {
                    existing.sessionStartCanceled = false
                }

                // Only gaps between 0 and 5_000 ms count. A longer gap, such as a resume after a
                // pause, adds nothing.
                val delta = now - existing.lastPlaybackTime
                // If delta is reasonable (less than 5 seconds), accumulate it
                // Otherwise the gap is not counted
                if (delta > 0 && delta < 5000) {
                    // Scaled by speed. For example, 1_000 ms at 1.5x adds 1_500.
                    val effectiveTime = (delta * info.playbackSpeed).toLong()
                    existing.accumulatedTimeMs += effectiveTime
                    existing.totalAccumulatedTimeMs += effectiveTime
                }
                existing.lastPlaybackTime = now
                existing.endPosition = info.totalBookPositionMs
                existing.lastActivityTime = now
                existing.playbackSpeed = info.playbackSpeed
                existing.lastState = info.state
            } else {
                // Different book or no session
                existing?.let { endCurrentSession() }

                currentSession = CurrentSession(
                    bookId = book.id,
                    sessionStartTime = now,
                    chunkStartTime = now,
                    startPosition = info.totalBookPositionMs,
                    endPosition = info.totalBookPositionMs,
                    lastActivityTime = now,
                    playbackSpeed = info.playbackSpeed,
                    lastPlaybackTime = now,
                    lastState = info.state,
                    title = book.title,
                    author = book.author
                )
                Napier.d("Started listening session for book ${book.id}", tag = "PlayerVM")

                // Start tracking fires only when there was no earlier session, not when switching
                // books.
                if (existing == null) {
                    actionTracker?.trackBookStarted(book.id, book.title)

                    if (book.status == BookStatus.NotStarted ||
                        (info.totalBookPositionMs < 5000 && !book.isFinished)
                    ) {
                        // Book start tracking is handled by AudioPlayer
                        Napier.d("Book start tracking delegated to AudioPlayer for book ${book.id}", tag = "PlayerVM")
                    }
                }
            }
        } else {
            // Not playing
            val existing = currentSession
            if (existing != null) {
                if (info.state == PlaybackState.PAUSED) {
                    // Count transition from PLAYING -> PAUSED as a pause event.
                    if (existing.lastState == PlaybackState.PLAYING) {
                        // A pause counts only on the move from PLAYING.
                        existing.pauses += 1
                    }
                    // Check for session timeout (10 minutes without activity)
                    if (now - existing.lastActivityTime > 10 * 60 * 1000) {
                        Napier.d("Session timeout, ending session", tag = "PlayerVM")
                        endCurrentSession()
                    } else {
                        checkpointSessionLocal()
                    }
                    // The state is updated after the checks, so the next PAUSED emission does not
                    // count another pause.
                    existing.lastState = info.state
                } else {
                    // Any other state ends the session
                    Napier.d("Playback stopped/idle, ending session", tag = "PlayerVM")
                    // Any state other than PLAYING or PAUSED ends the session.
                    endCurrentSession()
                }
            }
        }
    }

    internal fun endCurrentSession() {
        if (currentSession == null) return
        // Checkpoints before dropping the session. A final chunk under 30_000 ms is not saved.
        checkpointSessionLocal()
        currentSession = null

    }

    fun sendAnalyticsEvent(eventType: String, metadata: Map<String, String> = emptyMap()) {
        // Writes only a debug log of the event type, on Default.
        viewModelScope.launch(Dispatchers.Default) {
            Napier.d("Analytics event: $eventType", tag = "PlayerVM")
        }
    }

    @OptIn(kotlin.time.ExperimentalTime::class)
    internal fun formatIso8601(timestamp: Long): String =
        Instant.fromEpochMilliseconds(timestamp).toString()
}
