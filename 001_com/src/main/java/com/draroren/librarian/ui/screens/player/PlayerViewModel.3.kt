package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.statistics.StatisticsService
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.koin.mp.KoinPlatform

@OptIn(ExperimentalCoroutinesApi::class, kotlin.time.ExperimentalTime::class)
class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bookApi: BookApi,
    private val bookRepository: BookRepository,
    private val dataBookRepository: com.draroren.librarian.data.repository.BookRepository,
    private val downloadManager: DownloadManager,
    private val playerStateManager: PlayerStateManager,
    private val sharedMetadataExtractor: SharedMetadataExtractor,
    private val platformMetadataExtractor: PlatformMetadataExtractor,
    private val playQueueRepository: PlayQueueRepository? = null,
    private val statisticsService: StatisticsService? = null,
    private val analyticsService: AnalyticsService? = null,
    private val bugReportManager: BugReportManager? = null,
    /** Minimum accumulated time (in ms) before a session checkpoint is persisted. */
    private val MIN_VALID_LISTENING_SESSION_MS: Long = 10_000L,
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState

    // Navigation tracking - remember if we've already done initial auto-start
    var hasAutoStarted: Boolean = false
        private set

    /**
     * Mark that auto-start has been performed.
     */
    fun markAutoStarted() {
        hasAutoStarted = true
    }

    /**
     * Lock state tracking - stores timestamp when user navigates AWAY from player.
     */
    var jumpLockNavigatedAwayAt: Long? = null
        private set
    var driveModeNavigatedAwayAt: Long? = null
        private set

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
        // Both locks share one timestamp, so their away times differ only by their hold
        // thresholds.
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
        val now = PlatformTime.currentTimeMillis()

        // Sync events immediately when player opens
        viewModelScope.launch {
            eventSyncManager?.syncOnPlayerOpened()
        }

        // Jump lock: unlock if away for required duration
        jumpLockNavigatedAwayAt?.let { awayAt ->
            if (_uiState.value.isJumpLocked) {
                val timeAway = now - awayAt
                // The comparison is inclusive: with unlockHoldMs = 5_000, exactly 5_000 ms away
                // unlocks and 4_999 ms does not. A clock that moved backwards gives a negative
                // timeAway and keeps the lock.
                if (timeAway >= unlockHoldMs) {
                    setJumpLocked(false)
                }
            }
        }
        // Cleared whether or not a lock was released. A second load without an unload cannot
        // measure time away from a stale timestamp.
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

    private var currentSession: CurrentSession? = null
    private var chaptersBookId: Int? = null
    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())

    // Resolved lazily from the Koin container.
    private val actionTracker: ActionTracker by lazy { KoinPlatform.getKoin().get<ActionTracker>() }

    /**
     * getOrNull leaves syncing disabled when no EventSyncManager is bound, instead of failing on
     * first use.
     */
    private val eventSyncManager: EventSyncManager? by lazy { KoinPlatform.getKoin().getOrNull<EventSyncManager>() }

    private val eventRepository: EventRepository by lazy { KoinPlatform.getKoin().get<EventRepository>() }

    private val deviceIdProvider: DeviceIdProvider by lazy { KoinPlatform.getKoin().get<DeviceIdProvider>() }

    private suspend fun refreshChaptersForLoadedBook(playbackInfo: PlaybackInfo) {
        val bookIdInt = playbackInfo.book?.id
        // Returns when the id is unchanged, including null to null. Repeated loads of the same
        // book keep the current chapter list and do not query the player again.
        if (bookIdInt == chaptersBookId) return

        // The id is recorded before the fetch. If getChapters throws, the empty list stays until a
        // different book is loaded, and the same book is not retried.
        chaptersBookId = bookIdInt
        if (bookIdInt == null) {
            _chapters.value = emptyList()
            return
        }

        val chapters = try {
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
    private fun checkpointSessionLocal() {
        val session = currentSession ?: return
        // A chunk below the threshold is neither saved nor reset, so its time carries into the
        // next checkpoint. With the default 10_000, a 9_999 ms chunk waits and joins later
        // listening.
        if (session.accumulatedTimeMs < MIN_VALID_LISTENING_SESSION_MS) return

        val now = PlatformTime.currentTimeMillis()
        val localSession = ListeningSession(
            id = 0,
            bookId = session.bookId,
            startTimestamp = session.chunkStartTime,
            endTimestamp = now,
            playbackRate = session.playbackSpeed,
            playbackTimeMs = session.accumulatedTimeMs,
            realTimeMs = session.accumulatedTimeMs,
            title = session.title,
            author = session.author,
        )
        // The save runs detached on Default. The counters below are reset without waiting for it,
        // so a chunk whose save throws is only logged.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                bookRepository.saveListeningSession(localSession)
                Napier.v("Checkpoint: Saved ${session.accumulatedTimeMs}ms locally", tag = "PlayerVM")
            } catch (e: Exception) {
                Napier.w("Failed to save session checkpoint", e, tag = "PlayerVM")
            }
        }

        // Reset for next chunk
        session.accumulatedTimeMs = 0L
        // The next chunk starts at this chunk's end timestamp, so saved chunks abut without gaps
        // or overlap.
        session.chunkStartTime = now
    }

}
