package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.sensors.ShakeGestureSignal
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.BadgeNotification
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.statistics.StatisticsService
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.platformName
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.koin.mp.KoinPlatformTools

/**
 * Drives the player screen: mirrors playback into uiState, applies audio settings, saves progress
 * and reacts to sync events. The optional collaborators may be null, and their features then do
 * nothing.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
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
    private val playQueueRepository: PlayQueueRepository? = null,
    private val statisticsService: StatisticsService? = null,
    private val analyticsService: AnalyticsService? = null,
    private val bugReportManager: BugReportManager? = null,
    private val periodicSaveIntervalMs: Long = 30_000L,
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private val playPauseMutex = Mutex()
    internal val suppressPlayPauseHistory = MutableStateFlow(false)

    private val SEEK_SUPPRESS_MS = 500L
    private val UNDO_JUMP_WINDOW_MS = 30_000L
    private val UNDO_JUMP_EXPIRY_MS = 60_000L
    private val MIN_VALID_LISTENING_SESSION_MS = 60_000L
    private val MIN_VISIBLE_PLAY_EVENT_MS = 30_000L

    /**
     * Resolved from the Koin root scope on first use. Any exception yields null, so tracking and
     * sync calls become no-ops.
     */
    private val actionTracker: ActionTracker? by lazy {
        try { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<ActionTracker>() }
        catch (e: Exception) { null }
    }

    private val eventSyncManager: EventSyncManager? by lazy {
        try { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<EventSyncManager>() }
        catch (e: Exception) { null }
    }

    private val eventRepository: EventRepository? by lazy {
        try { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<EventRepository>() }
        catch (e: Exception) { null }
    }

    private val deviceIdProvider: DeviceIdProvider? by lazy {
        try { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<DeviceIdProvider>() }
        catch (e: Exception) { null }
    }

    private val pendingCompletionBadges = mutableListOf<BadgeNotification>()

    init {
        // Shake gesture events
        viewModelScope.launch {
            ShakeGestureSignal.events.collect {
                commandHandler.notifyShaken()
            }
        }

        // Apply audio effect settings when they change
        viewModelScope.launch {
            // Start as null so the first settings emission applies every effect once. Later
            // emissions push only values that changed.
            var previousSkipSilences: Boolean? = null
            var previousVoiceBoost: Boolean? = null
            var previousEqualizerSettings: Any? = null
            var previousPitchSemitones: Float? = null

            settingsManager.settings.collect { settings ->
                // Apply equalizer
                if (settings.equalizerSettings != previousEqualizerSettings) {
                    previousEqualizerSettings = settings.equalizerSettings
                    audioPlayer.setEqualizerSettings(
                        settings.equalizerSettings.toDomain(),
                    )
                }

                // Apply pitch semitones
                if (settings.defaultPitchSemitones != previousPitchSemitones) {
                    previousPitchSemitones = settings.defaultPitchSemitones
                    audioPlayer.setPitchSemitones(settings.defaultPitchSemitones)
                }

                if (settings.skipSilences != previousSkipSilences) {
                    previousSkipSilences = settings.skipSilences
                    audioPlayer.setSkipSilence(settings.skipSilences)
                }

                if (settings.voiceBoost != previousVoiceBoost) {
                    previousVoiceBoost = settings.voiceBoost
                    audioPlayer.setVoiceBoost(settings.voiceBoost)
                }
            }
        }

        // Update current selection based on book ID
        viewModelScope.launch {
            // collectLatest with distinctUntilChanged reacts once per book id. An existing
            // selection is never overwritten.
            val flow = uiState.map { it.book?.id }.distinctUntilChanged()
            flow.collectLatest { id ->
                if (id != null) {
                    val currentSelection = uiState.value.currentSelection
                    if (currentSelection == null) {
                        _uiState.update { it.copy(currentSelection = id) }
                    }
                }
            }
        }

        // The first access here resolves the lazy eventSyncManager.
        eventSyncManager?.start()
        actionTracker?.trackInstallIfNeeded(platformName)

        // Remote position updates
        viewModelScope.launch {
            eventSyncManager?.remotePositionUpdates?.collect { update ->
                _uiState.update {
                    // Each remote update replaces the previous one and always offers the options.
                    it.copy(
                        remotePositionUpdate = PlayerUiState.RemotePositionInfo(
                            deviceName = update.deviceName,
                            position = update.position,
                            showOptions = true,
                        )
                    )
                }
            }
        }

        // Conflict detection
        viewModelScope.launch {
            eventSyncManager?.syncConflicts?.collect { conflict ->
                val deviceNames = conflict.conflictingEvents.mapNotNull { event ->
                    eventRepository?.getDeviceName(event.deviceId)
                }.distinct()
                _uiState.update {
                    it.copy(
                        conflictInfo = PlayerUiState.ConflictInfo(
                            positionMs = conflict.event.positionMs,
                            deviceNames = deviceNames,
                            events = conflict.conflictingEvents,
                            bookId = conflict.bookId,
                            bookTitle = _uiState.value.book?.name ?: "Book ${conflict.bookId}",
                        )
                    )
                }
            }
        }

        // Remote bookmark updates
        viewModelScope.launch {
            eventSyncManager?.remoteBookmarks?.collect { bookmark ->
                if (_uiState.value.bookmarks.any { it.uuid == bookmark.uuid }) {
                    return@collect
                }
                _uiState.update { state ->
                    val updated = if (state.bookmarks.any { it.uuid == bookmark.uuid }) {
                        state.bookmarks
                    } else {
                        (state.bookmarks + bookmark).sortedBy { it.positionMs }
                    }
                    state.copy(bookmarks = updated)
                }
            }
        }

        // Stop the player when the selected book disappears
        viewModelScope.launch {
            // Reset whenever the selection changes. Once a local lookup finds the book, it stays
            // true for that selection.
            var bookConfirmedInDb = false
            var lastObservedBookId: String? = null

            // flatMapLatest restarts the lookups on every uiState change, so only the latest
            // state's result is emitted.
            _uiState
                .flatMapLatest { state ->
                    flow {
                        // Triple holds (a selection is present, the book was seen locally for this
                        // selection, the book is in neither the local nor the remote repository).
                        val bId = state.currentSelection
                        if (bId != lastObservedBookId) {
                            lastObservedBookId = bId
                            bookConfirmedInDb = false
                        }

                        if (bId == null) {
                            emit(Triple(false, false, false))
                        } else {
                            if (!bookConfirmedInDb) {
                                // This lookup runs only until the book is first found locally. The
                                // pair of lookups below runs on every check.
                                bookConfirmedInDb = bookRepository.getBookById(bId) != null
                            }

                            val existenceCheck = withContext(Dispatchers.IO) {
                                val inLocal = bookRepository.getBookById(bId) != null
                                val inRemote = remoteBookRepository.getRemoteBookById(bId) != null
                                Pair(inLocal, inRemote)
                            }
                            val (inLocalRepo, inRemoteRepo) = existenceCheck
                            if (!inLocalRepo && !inRemoteRepo) {
                                emit(Triple(true, bookConfirmedInDb, true))
                            } else {
                                emit(Triple(true, bookConfirmedInDb, false))
                            }
                        }
                    }
                }
                .debounce(500)
                .collect { (candidateSelectionExists, hasBeenInDb, shouldClear) ->
                    val bId = _uiState.value.currentSelection
                    if (bId == null) {
                        audioPlayer.close()
                    } else if (candidateSelectionExists) {
                        if (!shouldClear && !hasBeenInDb) {
                            // Book id present but its row is not committed yet
                            return@collect
                        }
                        audioPlayer.stop()
                        _chapters.value = emptyList()
                        _uiState.update { it.copy(book = null, chapterNumber = 0) }
                    }
                }
        }
    }

    /**
     * Declared after the first init block, whose coroutine writes it. The coroutines run only
     * after launch, so this is normally initialized by then.
     */
    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())
    private var lastSavedProgressPositionMs = -1L

    init {
        // Load the chapter list for the current book
        viewModelScope.launch {
            audioPlayer.playbackInfo.collect { info ->
                val book = info.book
                if (book == null) {
                    _chapters.value = emptyList()
                    return@collect
                }

                val chapters = bookApi.getBookChapters(book.id)
                    .map { bookChapter ->
                        Chapter(
                            index = bookChapter.index,
                            title = bookChapter.title,
                            startTime = bookChapter.start,
                            duration = bookChapter.length,
                        )
                    }
                _chapters.value = chapters
            }
        }

        // Derive the grouped book summary from playback state
        viewModelScope.launch {
            // _chapters is only a trigger here, so the summary recomputes when chapters arrive.
            // The result is written back into _uiState, which is also an input.
            // distinctUntilChanged keeps an unchanged summary from being written again.
            combine(
                audioPlayer.playbackInfo,
                _chapters,
                _uiState
            ) { info, _, uiState ->
                val book = info.book
                when {
                    // No summary while the position is negative or the duration is not positive,
                    // which also avoids dividing by zero. For example, 90_000 of 360_000 ms gives
                    // progress 0.25.
                    book == null ||
                    info.currentPosition < 0 ||
                    info.duration <= 0 -> null
                    else -> {
                        GroupedBook(
                            book = book,
                            totalDuration = info.duration,
                            positionMs = info.currentPosition,
                            progress = info.currentPosition.toFloat() / info.duration,
                            chapterName = uiState.chapterName,
                            chapterCount = uiState.chapterCount,
                            chapterNumber = uiState.chapterNumber,
                        )
                    }
                }
            }.distinctUntilChanged().collect { groupedBook ->
                _uiState.update { it.copy(lastGroupedBook = groupedBook) }
            }
        }

        // Save progress when the book, state, position or speed changes
        viewModelScope.launch {
            // With previousBook null, the first PLAYING or PAUSED emission counts as a book change
            // and is saved.
            var previousState: PlaybackState? = null
            var previousBook: Book? = null
            var previousPosition = 0L
            var previousSpeed = 1.0f

            audioPlayer.playbackInfo.collect { info ->
                val book = info.book
                val isTransitioning = playerStateManager.isTransitioning.value
                val canTriggerPeriodicSave =
                    info.state == PlaybackState.PLAYING ||
                        info.state == PlaybackState.PAUSED

                // Only PLAYING and PAUSED emissions are considered. A non-positive interval
                // disables these change-based saves as well.
                if (book == null || periodicSaveIntervalMs <= 0 || !canTriggerPeriodicSave) {
                    return@collect
                }

                val bookChanged = previousBook?.id != book.id
                val stateChanged = previousState != info.state
                // A tolerance of 0.01 keeps float rounding from counting as a speed change.
                val speedChanged = abs(info.playbackSpeed - previousSpeed) > 0.01f
                // With the default 30_000 ms interval, a save happens after the position moves
                // 45_000 ms or more since the last save. Backward seeks give a negative difference
                // and never trigger a save.
                val crossedThreshold = !bookChanged &&
                    (info.currentPosition - previousPosition).toDouble() >= periodicSaveIntervalMs * 1.5
                val completedChapter = _uiState.value.chapterNumber == 0 &&
                        info.currentPosition == info.duration &&
                        info.duration > 0

                if (bookChanged ||
                    stateChanged ||
                    speedChanged ||
                    crossedThreshold ||
                    completedChapter
                ) {
                    // The previous* values advance only when a save happens. A change skipped
                    // during a transition therefore triggers again on the next emission.
                    if (!isTransitioning && info.currentPosition >= 0 && info.duration > 0) {
                        bookRepository.saveProgress(
                            bookId = book.id,
                            positionMs = info.currentPosition,
                            totalDuration = info.duration,
                            speed = info.playbackSpeed,
                            chapterIndex = _uiState.value.chapterNumber,
                        )
                        previousState = info.state
                        previousBook = book
                        previousPosition = info.currentPosition
                        previousSpeed = info.playbackSpeed
                    }
                }
            }
        }

        // Periodic save
        if (periodicSaveIntervalMs > 0) {
            // This loops until viewModelScope is cancelled. The cancellable delay ends it when the
            // ViewModel is cleared.
            viewModelScope.launch {
                while (true) {
                    delay(periodicSaveIntervalMs)
                    val info = audioPlayer.playbackInfo.value
                    // Checkpoints run only while PLAYING, not when paused.
                    if (info.book != null && info.state == PlaybackState.PLAYING) {
                        checkpointSessionLocal()
                    }
                }
            }
        }

        // Restore the playback speed after the sleep timer fade-out
        viewModelScope.launch {
            var previousIsFadingOut = false
            audioPlayer.sleepTimer.timerState.collect { timerState ->
                val isFadingOut = timerState.isFadingOut
                // The speed is recaptured on every emission while fading and playing. On the
                // falling edge of isFadingOut, it is restored only if the current speed differs.
                if (isFadingOut && _uiState.value.isPlaying) {
                    originalPlaybackSpeed = _uiState.value.playbackSpeed
                } else if (!isFadingOut && previousIsFadingOut) {
                    if (_uiState.value.playbackSpeed != originalPlaybackSpeed) {
                        audioPlayer.setPlaybackSpeed(originalPlaybackSpeed)
                    }
                }
                previousIsFadingOut = isFadingOut
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in text order, so this 1.0f is assigned
     * only after the init block above has launched its collectors.
     */
    private var originalPlaybackSpeed = 1.0f
}
