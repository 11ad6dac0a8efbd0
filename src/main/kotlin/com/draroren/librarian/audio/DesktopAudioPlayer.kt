package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.AudioPlayerError
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.audio.SleepTimer
import com.draroren.librarian.domain.audio.SleepTimerImpl
import com.draroren.librarian.domain.audio.events.EventSyncPlaybackEventSink
import com.draroren.librarian.domain.audio.events.PlaybackEventRecorder
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.util.getString
import io.github.aakira.napier.Napier
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent
import javax.sound.sampled.UnsupportedAudioFileException
import javazoom.jl.player.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Desktop audio player backed by JavaFX media and Java Sound clips, with support for books
 * spread over several audio files.
 */
class DesktopAudioPlayer(
    private val bookRepository: BookRepository,
    private val playerStateManager: PlayerStateManager,
    private val settingsManager: SettingsManager,
    eventSyncManager: EventSyncManager? = null
) : AudioPlayer {

    private var currentPlayer: Player? = null
    private var currentClip: Clip? = null
    private var currentJavaFXPlayer: JavaFXMediaPlayer? = null
    private var positionTrackingJob: Job? = null
    /**
     * SupervisorJob keeps one failed playback or extraction coroutine from cancelling the others,
     * including the sleep timer's.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val playbackEventRecorder = PlaybackEventRecorder(
        eventSyncManager?.let { EventSyncPlaybackEventSink(it) },
        scope
    )

    // Track which player type is currently active
    private enum class PlayerType { JAVAFX, JLAYER, JAVA_SOUND }
    /**
     * Only the backend field matching this type is driven by play, pause, seek and volume. null
     * means no backend is running.
     */
    private var activePlayerType: PlayerType? = null
    /**
     * Raised by every backend start and teardown (under this player's lock): a start whose
     * generation is no longer current when its backend is ready closes it instead of playing it,
     * so quick seeks across files leave one backend.
     */
    private var backendGeneration = 0
    private val chapterExtractor = DesktopChapterExtractor()

    private val _playbackState = MutableStateFlow(PlaybackState.STOPPED)

    private val _currentPosition = MutableStateFlow(0L)

    private val _duration = MutableStateFlow(0L)

    private val _playbackSpeed = MutableStateFlow(1.0f)

    private val _pitchSemitones = MutableStateFlow(0.0f)

    private val _volume = MutableStateFlow(1.0f)
    private val _currentBook = MutableStateFlow<Book?>(null)

    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())

    // Store the original volume before fading for sleep timer
    private var originalVolume = 1.0f
    // Voice boost in decibels.
    private var voiceBoostDb = 0
    private var equalizerSettings = EqualizerSettings()

    // Multi-file playlist support: a book (especially imported folders) may span several audio
    // files. These track the ordered files, their durations, and each file's absolute start time.
    private var playlistFiles: List<File> = emptyList()
    /**
     * After loadBook, playlistFiles, playlistDurationsMs and playlistStartTimesMs have the same
     * length and order.
     */
    private var playlistDurationsMs = mutableListOf<Long>()
    private var playlistStartTimesMs = listOf<Long>()
    /**
     * Index into playlistFiles for the file the backend plays. Positions in _currentPosition are
     * relative to this file.
     */
    private var currentFileIndex = 0
    // Offset (within the current file) to start the next playCurrentFile at. Set when a book is
    // loaded or a seek happens without a running backend; consumed by the next play().
    private var pendingFileOffsetMs = 0L

    private val _playbackInfo = MutableStateFlow(PlaybackInfo())
    override val playbackInfo: StateFlow<PlaybackInfo> = _playbackInfo.asStateFlow()

    override val sleepTimer: SleepTimer = SleepTimerImpl(
        scope = scope,
        onTimerExpired = { pauseThenRestoreVolume() },
        onFadeOutStarted = { volumeMultiplier -> fadeVolume(volumeMultiplier) },
        getChapterRemainingTimeMs = { durationMs ->
            val currentChapter = _playbackInfo.value.currentChapter
            val currentPos = _playbackInfo.value.currentPositionMs
            when {
                // Without a current chapter, the provider returns null for every duration.
                currentChapter == null -> null
                durationMs == -2L -> {
                    // Sentinel -2: run until the end of the following chapter (or the current one if it is the last)
                    val nextChapter = _chapters.value.firstOrNull {
                        // The next chapter is matched by its index field, not by list position. On
                        // the last chapter, the current chapter's end is used.
                        it.index == currentChapter.index + 1
                    }
                    val endChapter = nextChapter ?: currentChapter
                    ((endChapter.startTimeMs + endChapter.durationMs) - currentPos).coerceAtLeast(0L)
                }
                else -> {
                    // For example, a chapter starting at 60000 with duration 30000 and position
                    // 75000 leaves 15000 ms. A position past the end gives 0, not a negative
                    // value.
                    val chapterEndMs = currentChapter.startTimeMs + currentChapter.durationMs
                    (chapterEndMs - currentPos).coerceAtLeast(0L)
                }
            }
        }
    )

    private suspend fun pauseThenRestoreVolume() {
        // Pause comes first, then the volume is restored, so the next play() is not left at the
        // faded level.
        pause()
        setVolume(originalVolume)
    }

    private suspend fun fadeVolume(volumeMultiplier: Float) {
        // Scales from originalVolume, not the current level, so repeated fades don't compound: 0.7
        // × 0.5 gives 0.35.
        val baseVolume = originalVolume
        setVolume(baseVolume * volumeMultiplier)
        originalVolume = baseVolume
    }

    private fun resolveAudioFile(book: Book): File {
        val raw = book.contentPath ?: book.downloadUrl
        val trimmed = raw.trim()
        val localPath = settingsManager.settings.value.localLibraryPath.takeIf { it.isNotBlank() }
        val file = when {
            // Only the prefix is stripped, and percent escapes in the path are left as they are.
            trimmed.startsWith("file://") -> File(trimmed.removePrefix("file://"))
            File(trimmed).isAbsolute -> File(trimmed)
            !localPath.isNullOrBlank() -> File(localPath, trimmed)
            else -> File(trimmed)
        }

        val baseFile = file
        if (baseFile.isDirectory) {
            // First, try to find files specifically listed in book.audioFiles
            if (book.audioFiles.isNotEmpty()) {
                val firstAudioFile = book.audioFiles.first()

                // Try to find the file using just the name
                var audioFile = File(baseFile, firstAudioFile.name)
                if (audioFile.exists()) {
                    return audioFile
                }

                // If that doesn't work, try using the path as-is
                audioFile = File(baseFile, firstAudioFile.path)
                if (audioFile.exists()) {
                    return audioFile
                }
            }

            // Fallback: scan directory for any audio file (prefers m4b)
            val audioExtensions = listOf("m4b", "mp3", "m4a", "aac", "wav", "aiff", "au")
            // listFiles() returns null for an unreadable directory, which falls through to return
            // the directory itself. An .m4b anywhere in the listing wins over an earlier file of
            // another audio type.
            baseFile.listFiles()?.let { files ->
                return files.firstOrNull { it.isFile && it.name.endsWith(".m4b", ignoreCase = true) }
                    ?: files.firstOrNull { file ->
                        file.isFile && audioExtensions.any { ext ->
                            file.name.endsWith(".$ext", ignoreCase = true)
                        }
                    }
                    ?: baseFile
            }
        }
        return baseFile
    }

    /**
     * Resolve the ordered playlist of audio files for a book. A book without an audioFiles list
     * resolves to a one-element list; otherwise every entry of audioFiles is resolved in order.
     * Paths follow the same absolute/local-library rules as [resolveAudioFile].
     */
    private fun resolvePlaylistFiles(book: Book): List<File> {
        // A book without an audioFiles list goes through the single-file resolver, including its
        // directory scan.
        if (book.audioFiles.isEmpty()) {
            return listOf(resolveAudioFile(book))
        }
        val localPath = settingsManager.settings.value.localLibraryPath.takeIf { it.isNotBlank() }
        return book.audioFiles.map { audioFile ->
            val rawPath = audioFile.path.trim()
            when {
                rawPath.startsWith("file://") -> File(rawPath.removePrefix("file://"))
                File(rawPath).isAbsolute -> File(rawPath)
                !localPath.isNullOrBlank() -> File(localPath, rawPath)
                else -> File(rawPath)
            }
        }
    }

    /** Rebuild each playlist file's absolute start time from the (possibly updated) durations. */
    private fun recomputeStartTimes() {
        val starts = ArrayList<Long>(playlistDurationsMs.size)
        var cumulative = 0L
        for (duration in playlistDurationsMs) {
            starts.add(cumulative)
            // Negative durations count as zero so they cannot pull later files' start times
            // backwards. For example, [3000, -1, 2000] gives starts [0, 3000, 3000].
            cumulative += duration.coerceAtLeast(0L)
        }
        playlistStartTimesMs = starts
    }

    /** Absolute whole-book position in milliseconds (current file start + offset within file). */
    private fun totalBookPositionMs(): Long {
        // getOrElse keeps this at 0-based file offsets when no playlist is loaded.
        val start = playlistStartTimesMs.getOrElse(currentFileIndex) { 0L }
        return start + _currentPosition.value
    }

    /** Summed duration across all playlist files, or the single-file duration as a fallback. */
    private fun totalBookDurationMs(): Long {
        val total = playlistDurationsMs.sum()
        // While all per-file durations are still zero, this falls back to the current file's
        // duration.
        return if (total > 0L) total else _duration.value
    }

    /**
     * Find the playlist file containing [absoluteMs] and the offset within it. Returns the file
     * index and the in-file offset (clamped to the located file).
     */
    private fun locateFileForPosition(absoluteMs: Long): Pair<Int, Long> {
        if (playlistStartTimesMs.isEmpty() || playlistFiles.isEmpty()) return 0 to 0L
        // Finds the last file starting at or before the target. With durations [1000, 2000, 3000],
        // the starts are [0, 1000, 3000], and 2500 maps to file 1 at offset 1500. While durations
        // are still zero placeholders, several files share the same start and the first of them is
        // chosen.
        var index = playlistStartTimesMs.indexOfLast { it <= absoluteMs }
        if (index < 0) index = 0
        while (index > 0 && playlistStartTimesMs[index - 1] == playlistStartTimesMs[index]) index--
        index = index.coerceIn(0, playlistFiles.lastIndex)
        val offset = (absoluteMs - playlistStartTimesMs[index]).coerceAtLeast(0L)
        return index to offset
    }

    /** Update the duration of playlist file [fileIndex] (the file it was measured from). */
    private fun setCurrentFileDuration(durationMs: Long, fileIndex: Int = currentFileIndex) {
        if (fileIndex == currentFileIndex) _duration.value = durationMs
        // Only positive durations are written into the playlist, so an unknown or failed probe
        // never erases a seeded value. Every change shifts the start times of all later files.
        if (fileIndex in playlistDurationsMs.indices && durationMs > 0L) {
            playlistDurationsMs[fileIndex] = durationMs
            recomputeStartTimes()
        }
    }

    override suspend fun loadBook(book: Book): Result<Unit> {
        return try {
            // Stop any previous playback to prevent multiple players
            stop()

            _currentBook.value = book
            _playbackState.value = PlaybackState.LOADING

            // Resolve the ordered playlist (1 file for a single audiobook, N for a folder) and seed
            // the resume position from the book's absolute whole-book position.
            playlistFiles = resolvePlaylistFiles(book)
            // Only the first file is checked for existence. Later files are opened when playback
            // reaches them.
            if (playlistFiles.isEmpty() || !playlistFiles.first().exists()) {
                Napier.w("Audio file not found: ${playlistFiles.firstOrNull()?.absolutePath}", tag = "DesktopAudioPlayer")
                // Nothing of the previous book stays loaded: its lengths and chapters would pass for
                // this book's, and play() would start on the missing file.
                playlistFiles = emptyList()
                playlistDurationsMs = mutableListOf()
                recomputeStartTimes()
                _duration.value = 0L
                _chapters.value = emptyList()
                _playbackState.value = PlaybackState.ERROR
                updatePlaybackInfo()
                return Result.failure(AudioPlayerError.FileNotFound)
            }

            // Seed per-file durations: prefer the book's recorded per-file durations when the
            // playlist matches them; otherwise placeholder zeros and fill in lazily.
            playlistDurationsMs = if (book.audioFiles.size == playlistFiles.size) {
                book.audioFiles.map { it.durationMs }.toMutableList()
            } else {
                MutableList(playlistFiles.size) { 0L }
            }
            recomputeStartTimes()

            // Locate the resume position across the playlist.
            val (startIndex, startOffset) = locateFileForPosition(book.positionMs)
            currentFileIndex = startIndex
            pendingFileOffsetMs = startOffset
            _currentPosition.value = startOffset

            val audioFile = playlistFiles[currentFileIndex]

            // Determine the active file's duration unless it is already known.
            val knownFileDuration = playlistDurationsMs.getOrElse(currentFileIndex) { 0L }
            if (knownFileDuration <= 0L) {
                try {
                    val fileName = audioFile.name
                    // Skip native conversion for M4B/M4A/AAC - will extract duration on playback
                    if (fileName.endsWith(".m4b", true) || fileName.endsWith(".m4a", true) || fileName.endsWith(".aac", true)) {
                        // book.duration is in seconds. A missing value gives 0 until the backend
                        // reports the real length.
                        setCurrentFileDuration(if (playlistFiles.size == 1) (book.duration ?: 0) * 1000L else 0L)
                        Napier.d("M4B file detected, duration will be extracted on playback", tag = "DesktopAudioPlayer")
                    } else {
                        // Use fast file-reading method for other formats
                        AudioSystem.getAudioInputStream(audioFile).use { audioInputStream ->
                            val format = audioInputStream.format
                            val frames = audioInputStream.frameLength
                            // Duration in seconds is frames divided by frame rate. For example, 441000
                            // frames at 44100 frames/s is 10 s, or 10000 ms. An unknown frame length
                            // gives a negative result, which setCurrentFileDuration keeps out of the
                            // playlist durations.
                            val durationSeconds = frames.toDouble() / format.frameRate
                            setCurrentFileDuration((durationSeconds * 1000).toLong())
                        }
                    }
                } catch (e: Exception) {
                    setCurrentFileDuration(if (playlistFiles.size == 1) (book.duration ?: 0) * 1000L else 0L)
                    Napier.w("Failed to extract duration: ${e.message}", tag = "DesktopAudioPlayer")
                }
            } else {
                _duration.value = playlistDurationsMs[currentFileIndex]
            }

            // Seed chapters
            if (book.chapters.isNotEmpty()) {
                _chapters.value = book.chapters.map { chapterInfo ->
                    Chapter(
                        index = chapterInfo.index,
                        title = chapterInfo.title,
                        startTimeMs = chapterInfo.startTimeMs,
                        durationMs = chapterInfo.durationMs
                    )
                }
            } else if (playlistFiles.size == 1 && audioFile.name.endsWith(".m4b", ignoreCase = true)) {
                // Single M4B file - attempt to extract embedded chapters
                Napier.i("Attempting to extract embedded chapters from M4B file", tag = "DesktopAudioPlayer")
                // Set temporary chapter while extracting
                _chapters.value = listOf(Chapter(0, getString("desktop_chapter_loading"), 0, _duration.value))
                scope.launch {
                    try {
                        val embeddedChapters = chapterExtractor.extractEmbeddedChapters(audioFile)
                        if (_currentBook.value !== book) return@launch
                        if (embeddedChapters.isNotEmpty()) {
                            _chapters.value = embeddedChapters
                            Napier.i("Successfully extracted ${embeddedChapters.size} embedded chapters", tag = "DesktopAudioPlayer")
                        } else {
                            Napier.d("No embedded chapters found, generating approximate chapters", tag = "DesktopAudioPlayer")
                            // Approximate chapters use the duration known when extraction
                            // finishes.
                            _chapters.value = chapterExtractor.generateApproximateChapters(_duration.value)
                        }
                        // Update info after chapters are extracted
                        updatePlaybackInfo()
                    } catch (e: Exception) {
                        Napier.w("Failed to extract chapters: ${e.message}", tag = "DesktopAudioPlayer")
                        if (_currentBook.value !== book) return@launch
                        _chapters.value = listOf(Chapter(0, getString("desktop_chapter_one"), 0, _duration.value))
                        updatePlaybackInfo()
                    }
                }
            } else if (playlistFiles.size == 1) {
                // Other single-file formats
                _chapters.value = listOf(Chapter(0, getString("desktop_chapter_one"), 0, _duration.value))
            } else {
                // Imported folder / multi-file book: one chapter per audio file, labeled by its
                // filename and placed on the whole-book timeline.
                _chapters.value = playlistFiles.mapIndexed { index, file ->
                    Chapter(
                        index = index,
                        title = file.nameWithoutExtension,
                        startTimeMs = playlistStartTimesMs.getOrElse(index) { 0L },
                        durationMs = playlistDurationsMs.getOrElse(index) { 0L }
                    )
                }
            }

            // Reset to IDLE
            _playbackState.value = PlaybackState.IDLE
            // IDLE means loaded but not playing, and no backend exists until play().
            updatePlaybackInfo()

            // Save this book as the last played for persistence
            playerStateManager.saveLastPlayedBook(book, totalBookPositionMs())

            Napier.d(
                "Loaded book: ${book.title} (${playlistFiles.size} files)",
                tag = "DesktopAudioPlayer"
            )
            Result.success(Unit)
        } catch (e: Exception) {
            _playbackState.value = PlaybackState.ERROR
            updatePlaybackInfo()
            Napier.e("Failed to load book: ${e.message}", e, tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    override suspend fun play(): Result<Unit> {
        return try {
            val book = _currentBook.value ?: return Result.failure(Exception("No audio loaded"))
            if (playlistFiles.isEmpty()) return Result.failure(Exception("No audio loaded"))

            // State is set to PLAYING before the backend starts because playJavaFX only calls
            // play() if the state is still PLAYING once the media is ready, and the tracking loop
            // runs only while it is PLAYING.
            _playbackState.value = PlaybackState.PLAYING

            // Resume the paused backend if there is one; otherwise (fresh start, or after a
            // cross-file seek tore the backend down) start the current file at its pending
            // in-file offset.
            val resumed = when (activePlayerType) {
                PlayerType.JAVAFX -> currentJavaFXPlayer?.let { player ->
                    player.play()
                    startPositionTracking()
                    true
                } ?: false
                PlayerType.JAVA_SOUND -> currentClip?.let { clip ->
                    clip.start()
                    startPositionTracking()
                    true
                } ?: false
                else -> false
            }
            // The pending offset is used once and cleared before starting, so a later fresh start
            // does not jump back to an old resume or seek point.
            if (!resumed) {
                val offset = pendingFileOffsetMs
                pendingFileOffsetMs = 0L
                playCurrentFile(offset)
            } else {
                updatePlaybackInfo()
            }

            _currentBook.value?.let { current ->
                bookRepository.updateProgress(current.id, totalBookPositionMs(), null, false)
                playerStateManager.saveLastPlayedBook(current, totalBookPositionMs())
            }

            Napier.i("State change: PLAYING - book='${book.title}', position=${totalBookPositionMs()}ms, playerType=$activePlayerType", tag = "DesktopAudioPlayer")
            Result.success(Unit)
        } catch (e: Exception) {
            _playbackState.value = PlaybackState.ERROR
            updatePlaybackInfo()
            Napier.e("Play failed: ${e.message}", e, tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    override suspend fun pause(): Result<Unit> {
        return try {
            // Stop position tracking
            positionTrackingJob?.cancel()
            positionTrackingJob = null

            // Pause the active backend without tearing it down, so resume continues from the
            // backend's current in-file position (seeks keep syncing it while paused).
            when (activePlayerType) {
                // The backend is paused, not released, so play() resumes from its own position.
                PlayerType.JAVAFX -> currentJavaFXPlayer?.pause()
                PlayerType.JAVA_SOUND -> currentClip?.stop()
                PlayerType.JLAYER -> currentPlayer?.close()
                null -> {}
            }

            _playbackState.value = PlaybackState.PAUSED
            updatePlaybackInfo()

            // Save progress
            _currentBook.value?.let { book ->
                bookRepository.updateProgress(book.id, totalBookPositionMs(), null, false)
                playerStateManager.saveLastPlayedBook(book, totalBookPositionMs())
            }

            Napier.i("State change: PAUSED - book='${_currentBook.value?.title}', position=${totalBookPositionMs()}ms", tag = "DesktopAudioPlayer")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Pause failed: ${e.message}", e, tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    /** Tear down whichever backend is currently alive (stop tracking + close the player). */
    private fun disposeActivePlaybackBackend() = synchronized(this) {
        backendGeneration++
        // Tracking stops first so the loop does not read a player that is being closed.
        positionTrackingJob?.cancel()
        positionTrackingJob = null
        currentClip?.let {
            it.stop()
            it.close()
            currentClip = null
        }
        currentPlayer?.let {
            it.close()
            currentPlayer = null
        }
        currentJavaFXPlayer?.let {
            it.stop()
            it.dispose()
            currentJavaFXPlayer = null
        }
        activePlayerType = null
    }

    override suspend fun stop(): Result<Unit> {
        return try {
            // Save final position before stopping
            val finalPosition = totalBookPositionMs()
            _currentBook.value?.let { book ->
                bookRepository.updateProgress(book.id, finalPosition, null, false)
                playerStateManager.saveLastPlayedBook(book, finalPosition)
            }

            disposeActivePlaybackBackend()

            // The stop is recorded at the final position, before the cursor moves.
            _playbackState.value = PlaybackState.STOPPED
            updatePlaybackInfo()

            // Reset the playlist cursor to the start of the book.
            currentFileIndex = 0
            pendingFileOffsetMs = 0L
            _currentPosition.value = 0L

            Napier.i("State change: STOPPED - book='${_currentBook.value?.title}'", tag = "DesktopAudioPlayer")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Stop failed: ${e.message}", tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    override suspend fun seekTo(positionMs: Long): Result<Unit> {
        return try {
            // The starting position is captured before anything moves so that the seek event
            // records the real from/to pair.
            val fromMs = totalBookPositionMs()
            // When no total duration is known yet, the upper bound is effectively lifted instead
            // of clamping every seek to 0.
            val clamped = positionMs.coerceIn(0, totalBookDurationMs().takeIf { it > 0 } ?: Long.MAX_VALUE)

            if (playlistFiles.isEmpty()) {
                // No content loaded: just record the target so the UI reflects it.
                _currentPosition.value = clamped
                updatePlaybackInfo()
                return Result.success(Unit)
            }

            val (targetIndex, targetOffset) = locateFileForPosition(clamped)

            if (targetIndex == currentFileIndex) {
                // Common case: the target is within the current file — seek the live backend.
                _currentPosition.value = targetOffset
                when (activePlayerType) {
                    PlayerType.JAVAFX -> currentJavaFXPlayer?.seekTo(targetOffset)
                    PlayerType.JAVA_SOUND -> currentClip?.let { clip ->
                        val frameRate = clip.format.frameRate
                        // This converts milliseconds to a frame index. For example, 90000 ms at
                        // 44100 frames/s gives frame 3969000, clamped to the clip length.
                        val framePosition =
                            ((targetOffset.toDouble() * frameRate) / 1000.0).toInt().coerceIn(0, clip.frameLength)
                        clip.framePosition = framePosition
                        // The reported position is recomputed from the frame actually set, so the
                        // UI matches the clip after rounding.
                        _currentPosition.value = ((framePosition * 1000L) / frameRate).toLong()
                    }
                    PlayerType.JLAYER -> Napier.w("JLayer doesn't support seeking", tag = "DesktopAudioPlayer")
                    // No backend exists yet, so the offset is kept and applied when play() starts
                    // the file.
                    null -> pendingFileOffsetMs = targetOffset // not started yet; apply on play()
                }
            } else {
                // Cross-file seek: tear down the current backend and start the target file there.
                val wasPlaying = _playbackState.value == PlaybackState.PLAYING
                disposeActivePlaybackBackend()
                currentFileIndex = targetIndex
                _currentPosition.value = targetOffset
                if (wasPlaying) {
                    playCurrentFile(targetOffset)
                } else {
                    // Stay paused; the next play() will start this file at targetOffset.
                    pendingFileOffsetMs = targetOffset
                }
            }

            updatePlaybackInfo()

            // Full playback event recording for seek
            playbackEventRecorder.recordSeek(_currentBook.value, fromMs, clamped)

            // Save progress
            _currentBook.value?.let { book ->
                bookRepository.updateProgress(book.id, clamped, null, false)
                playerStateManager.saveLastPlayedBook(book, clamped)
            }

            Napier.d("Seeked to position: ${clamped}ms", tag = "DesktopAudioPlayer")
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Seek failed: ${e.message}", tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    override suspend fun setSkipSilences(enabled: Boolean): Result<Unit> {
        // Desktop doesn't support skip silences functionality
        Napier.w("Skip silences not supported on desktop", tag = "DesktopAudioPlayer")
        return Result.success(Unit)
    }

    override suspend fun setPlaybackSpeed(speed: Float): Result<Unit> {
        return try {
            // The speed is stored in every branch so that a backend started later picks it up when
            // it loads.
            when (activePlayerType) {
                PlayerType.JAVAFX -> {
                    currentJavaFXPlayer?.setPlaybackSpeed(speed)
                    _playbackSpeed.value = speed
                }
                PlayerType.JAVA_SOUND, PlayerType.JLAYER -> {
                    Napier.w("Playback speed not supported for this format", tag = "DesktopAudioPlayer")
                    _playbackSpeed.value = speed
                }
                null -> _playbackSpeed.value = speed
            }
            updatePlaybackInfo()
            playbackEventRecorder.recordSpeedChange(speed, _playbackInfo.value)
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to set playback speed: ${e.message}", tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    override suspend fun setPlaybackSpeed(speed: Float, isHighSpeedSeeking: Boolean): Result<Unit> {
        return setPlaybackSpeed(speed)
    }

    override suspend fun setVoiceBoost(boostDb: Int): Result<Unit> {
        // The boost is stored for backends created later. Volume is reapplied because the Java
        // Sound gain folds the boost into its value.
        voiceBoostDb = boostDb
        currentJavaFXPlayer?.setVoiceBoost(boostDb)
        // Reapplying a faded level must not become the level a fade scales from or restores.
        val baseVolume = originalVolume
        return setVolume(_volume.value).also { originalVolume = baseVolume }
    }

    override suspend fun setEqualizer(settings: EqualizerSettings): Result<Unit> {
        equalizerSettings = settings
        currentJavaFXPlayer?.setEqualizer(settings)
        return Result.success(Unit)
    }

    override suspend fun setPitch(semitones: Float): Result<Unit> {
        return try {
            currentJavaFXPlayer?.setPitch(semitones)
            // Update state immediately after setting pitch, don't wait for playback to start
            _pitchSemitones.value = semitones
            updatePlaybackInfo()
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to set pitch: ${e.message}", tag = "DesktopAudioPlayer")
            Result.failure(e)
        }
    }

    /**
     * Volume maps linearly from the control's minimum gain to 0 dB, and then the boost is added.
     * For example, with a -80 dB minimum, volume 0.5 and boost 6, the gain is -40 + 6 = -34 dB,
     * clamped to the control's range.
     */
    suspend fun setVolume(volume: Float): Result<Unit> {
        return try {
            when (activePlayerType) {
                PlayerType.JAVA_SOUND -> {
                    currentClip?.let { clip ->
                        val gainControl = clip.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl
                        gainControl?.let {
                            val minGain = it.minimum
                            val maxGain = 0f
                            val baseGain = if (volume <= 0) {
                                minGain
                            } else {
                                minGain + (maxGain - minGain) * volume
                            }
                            val boostedGain = (baseGain + voiceBoostDb).coerceIn(it.minimum, it.maximum)
                            it.value = boostedGain
                        }
                    }
                }
                PlayerType.JAVAFX -> currentJavaFXPlayer?.setVolume(volume)
                PlayerType.JLAYER -> {}
                null -> {}
            }
            // The value is stored even without a backend, and playWav and playJavaFX apply it when
            // they start.
            _volume.value = volume
            originalVolume = volume
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Start playback of the playlist file at [currentFileIndex], beginning at [offsetMs] within
     * that file. Used by [play], by cross-file seeks and when auto-advancing to the next file; the
     * per-file backend bookkeeping (fresh `_currentPosition`, known duration) is set up here.
     */
    private fun playCurrentFile(offsetMs: Long) {
        // An index outside the playlist starts nothing and leaves the state unchanged.
        val audioFile = playlistFiles.getOrNull(currentFileIndex) ?: return
        _currentPosition.value = offsetMs
        // Seed this file's duration (from the probed playlist when known) so total-book progress is
        // accurate from the start; the backend refines it with its own duration as it loads.
        val known = playlistDurationsMs.getOrElse(currentFileIndex) { 0L }
        if (known > 0L) _duration.value = playlistDurationsMs[currentFileIndex]
        val fileIndex = currentFileIndex
        val generation = synchronized(this) { ++backendGeneration }

        // Java Sound handles the uncompressed formats; everything else goes through JavaFX
        scope.launch {
            when {
                audioFile.name.endsWith(".wav", ignoreCase = true) ||
                audioFile.name.endsWith(".au", ignoreCase = true) ||
                audioFile.name.endsWith(".aiff", ignoreCase = true) -> playWav(audioFile, offsetMs, fileIndex, generation)
                else -> playJavaFX(audioFile, offsetMs, fileIndex, generation)
            }
        }
    }

    /** After a file finishes, roll over to the next playlist file or stop at the end of the book. */
    private fun advanceToNextFileOrStop() {
        // The old backend is disposed before the index moves, so its listeners cannot fire against
        // the next file. The next file always starts at offset 0.
        if (currentFileIndex < playlistFiles.lastIndex) {
            disposeActivePlaybackBackend()
            currentFileIndex += 1
            Napier.d("Advancing to playlist file $currentFileIndex/${playlistFiles.size}", tag = "DesktopAudioPlayer")
            playCurrentFile(0L)
        } else {
            // At the end of the book the index and position stay on the last file, so progress
            // still reads the end.
            _playbackState.value = PlaybackState.STOPPED
            updatePlaybackInfo()
        }
    }

    private suspend fun playWav(file: File, seekOffsetMs: Long, fileIndex: Int, generation: Int) {
        scope.launch {
            try {
                val audioInputStream = AudioSystem.getAudioInputStream(file)
                val format = audioInputStream.format
                val info = DataLine.Info(Clip::class.java, format)

                val clip = try {
                    // Check if line is supported
                    if (!AudioSystem.isLineSupported(info)) {
                        throw UnsupportedAudioFileException("Unsupported audio format: $format")
                    }

                    val line = AudioSystem.getLine(info) as Clip
                    line.open(audioInputStream)
                    line
                } finally {
                    // The clip holds its own copy of the data once open.
                    audioInputStream.close()
                }
                synchronized(this@DesktopAudioPlayer) {
                    if (generation != backendGeneration) {
                        // A later seek, load or stop took over while this file opened.
                        clip.close()
                        return@launch
                    }

                    // Set volume
                    val gainControl = clip.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl
                    gainControl?.let {
                        // Convert volume (0.0 to 1.0) to dB (min to max)
                        val minGain = it.minimum
                        val maxGain = 0f
                        val baseGain = if (_volume.value <= 0) {
                            minGain
                        } else {
                            minGain + (maxGain - minGain) * _volume.value
                        }
                        val boostedGain = (baseGain + voiceBoostDb).coerceIn(it.minimum, it.maximum)
                        it.value = boostedGain
                    }

                    currentClip = clip
                    activePlayerType = PlayerType.JAVA_SOUND

                    // Duration comes from the audio frame count.
                    val frameRate = format.frameRate
                    if (frameRate > 0) {
                        // For example, 441000 frames × 1000 / 44100 gives 10000 ms. The frame rate is
                        // truncated to a whole number first.
                        setCurrentFileDuration(((clip.frameLength * 1000L) / frameRate.toLong()).coerceAtLeast(0L), fileIndex)
                    }

                    // A STOP at the last frame while still PLAYING means the whole clip played through
                    // (a pause leaves the state PAUSED).
                    clip.addLineListener { event ->
                        if (event.type == LineEvent.Type.STOP &&
                            clip.framePosition >= clip.frameLength &&
                            _playbackState.value == PlaybackState.PLAYING
                        ) {
                            // Roll over to the next playlist file (or stop at end of book).
                            advanceToNextFileOrStop()
                        }
                    }

                    // Seek to the requested in-file offset when starting mid-file.
                    if (seekOffsetMs > 0 && frameRate > 0) {
                        val seekFrame = ((seekOffsetMs.toDouble() * frameRate) / 1000.0).toInt()
                            .coerceIn(0, clip.frameLength)
                        clip.framePosition = seekFrame
                    }
                    // The position is read back from the clip, so the first published value reflects
                    // the seek as applied.
                    _currentPosition.value = (clip.microsecondPosition / 1000).coerceAtLeast(0L)

                    // When the player is paused or stopped, the clip is opened and positioned but not
                    // started.
                    if (_playbackState.value == PlaybackState.PLAYING) {
                        clip.start()
                        startPositionTracking()
                    }
                }

                Napier.d("WAV playback started: ${file.absolutePath}", tag = "DesktopAudioPlayer")
            } catch (e: Exception) {
                Napier.e("WAV playback failed: ${e.message}", e, tag = "DesktopAudioPlayer")
                _playbackState.value = PlaybackState.ERROR
                updatePlaybackInfo()
            }
        }
    }

    private suspend fun playJavaFX(file: File, seekOffsetMs: Long, fileIndex: Int, generation: Int) {
        scope.launch {
            try {
                // Create new JavaFX player, unless a later seek, load or stop took over.
                val player = synchronized(this@DesktopAudioPlayer) {
                    if (generation != backendGeneration) return@launch
                    currentJavaFXPlayer?.dispose()
                    JavaFXMediaPlayer(file).also {
                        currentJavaFXPlayer = it
                        activePlayerType = PlayerType.JAVAFX
                    }
                }

                // Set up end-of-media listener before loading
                player.setOnEndOfMedia {
                    advanceToNextFileOrStop()
                }

                // Load, configure, and start playback once the media is ready.
                player.load(
                    {
                        val duration = player.getDuration()
                        if (duration > 0) {
                            setCurrentFileDuration(duration, fileIndex)
                        }

                        // Apply current settings
                        player.setVoiceBoost(voiceBoostDb)
                        player.setEqualizer(equalizerSettings)
                        player.setVolume(_volume.value)
                        // Speed, pitch, volume, boost and equalizer stored while no player existed
                        // are applied here, once the media is ready.
                        player.setPlaybackSpeed(_playbackSpeed.value)
                        player.setPitch(_pitchSemitones.value)

                        // Seek to the file's saved in-file offset (resume / cross-file seek) before
                        // starting playback.
                        if (seekOffsetMs > 0) {
                            player.seekTo(seekOffsetMs)
                        }

                        // If a pause happened while the media was loading, the player stays loaded
                        // and seeked but silent. activePlayerType is already JAVAFX, so the next
                        // play() resumes it instead of reloading.
                        if (_playbackState.value == PlaybackState.PLAYING) {
                            player.play()
                            startPositionTracking()
                        }

                        Napier.d("JavaFX playback started, duration: ${duration}ms", tag = "DesktopAudioPlayer")
                    },
                    { error ->
                        Napier.e("JavaFX load error: $error", tag = "DesktopAudioPlayer")
                        _playbackState.value = PlaybackState.ERROR
                        updatePlaybackInfo()
                    }
                )
            } catch (e: Exception) {
                Napier.e("JavaFX playback failed: ${e.message}", e, tag = "DesktopAudioPlayer")
                _playbackState.value = PlaybackState.ERROR
                updatePlaybackInfo()
            }
        }
    }

    private fun startPositionTracking() {
        positionTrackingJob?.cancel()
        positionTrackingJob = scope.launch {
            // The loop ends by itself once the state leaves PLAYING, and it publishes every 100
            // ms.
            while (_playbackState.value == PlaybackState.PLAYING) {
                when (activePlayerType) {
                    PlayerType.JAVAFX -> {
                        currentJavaFXPlayer?.let { player ->
                            _currentPosition.value = player.getCurrentPosition()
                        }
                    }
                    PlayerType.JAVA_SOUND -> {
                        currentClip?.let { clip ->
                            val currentPositionMs = (clip.microsecondPosition / 1000).coerceAtLeast(0)
                            _currentPosition.value = currentPositionMs
                        }
                    }
                    PlayerType.JLAYER -> {
                        // JLayer doesn't provide position tracking
                    }
                    null -> {}
                }
                updatePlaybackInfo()
                delay(100) // Update every 100ms
            }
        }
    }

    override suspend fun skipForward(amountMs: Long): Result<Unit> {
        val currentPos = totalBookPositionMs()
        val newPosition = (currentPos + amountMs).coerceAtMost(totalBookDurationMs().takeIf { it > 0 } ?: Long.MAX_VALUE)
        return seekTo(newPosition)
    }

    override suspend fun skipBackward(amountMs: Long): Result<Unit> {
        val currentPos = totalBookPositionMs()
        val newPosition = (currentPos - amountMs).coerceAtLeast(0L)
        return seekTo(newPosition)
    }

    override suspend fun nextChapter(): Result<Unit> {
        val chapters = _chapters.value
        val currentChapter = playbackInfo.value.currentChapter
        // The chapter's index is used as its list position, so chapters must be ordered with index
        // equal to position.
        return if (currentChapter != null && currentChapter.index < chapters.size - 1) {
            val nextChapter = chapters[currentChapter.index + 1]
            seekTo(nextChapter.startTimeMs)
        } else {
            Result.success(Unit)
        }
    }

    override suspend fun previousChapter(): Result<Unit> {
        val chapters = _chapters.value
        val currentChapter = playbackInfo.value.currentChapter
        return if (currentChapter != null && currentChapter.index > 0) {
            // Seeks go to the absolute chapter start, which may be in another playlist file.
            val prevChapter = chapters[currentChapter.index - 1]
            seekTo(prevChapter.startTimeMs)
        } else {
            Result.success(Unit)
        }
    }

    override suspend fun getChapters(): List<Chapter> {
        return _chapters.value
    }

    override suspend fun release() {
        try {
            // Close any active session before stopping playback
            val currentInfo = _playbackInfo.value
            // The session is closed with the last info before stop() changes the state. The scope
            // is cancelled last, even if either step throws, so no coroutine outlives the player.
            playbackEventRecorder.closeActiveSession(currentInfo)

            stop()
        } catch (e: Exception) {
            // Ignore
        }
        scope.cancel()
    }

    // The tracking loop and the controls call this from different threads; one snapshot at a time
    // reaches the recorder, so a pause is not recorded twice.
    @Synchronized
    private fun updatePlaybackInfo() {
        val currentChapters = _chapters.value
        // Totals are computed across the whole playlist so the UI sees one continuous book.
        val absPos = totalBookPositionMs()
        val absDur = totalBookDurationMs()
        val book = _currentBook.value
        val state = _playbackState.value
        // Chapter ranges are half-open, [start, start + duration). A zero-length chapter never
        // matches, and the exact end of the last chapter matches none.
        val chapter = currentChapters.find { absPos >= it.startTimeMs && absPos < (it.startTimeMs + it.durationMs) }

        _playbackInfo.value = PlaybackInfo(
            book = book,
            state = state,
            currentPositionMs = absPos,
            durationMs = absDur,
            currentChapter = chapter,
            playbackSpeed = _playbackSpeed.value,
            pitchSemitones = _pitchSemitones.value,
            isLoading = _playbackState.value == PlaybackState.LOADING,
            error = if (_playbackState.value == PlaybackState.ERROR) "Playback error" else null,
            totalBookPositionMs = absPos,
            totalBookDurationMs = absDur,
        )

        // Check for session start/end based on state changes
        playbackEventRecorder.recordSnapshot(_playbackInfo.value)
    }
}
