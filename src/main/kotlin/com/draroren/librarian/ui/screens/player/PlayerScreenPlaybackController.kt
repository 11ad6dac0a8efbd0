/*
 * Acts as the player screen's action handler for skin buttons and voice commands, and most actions
 * forward straight to PlayerViewModel. Calls read the current uiState, notesUiState and settings
 * values, so each one uses the state as it is when invoked. Some actions navigate through the
 * NavController, or ask NotesJumpState or ScreenNavigationState to jump instead of acting
 * directly. Voice library queries run as coroutines in the given scope and report through the
 * TextToSpeaker and the snackbar. Speeds set here are kept between 0.5 and 3.5.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.fileviewer.supportsInAppFileViewer
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.details.BookFile
import com.draroren.librarian.ui.screens.details.toBookFileCategory
import com.draroren.librarian.ui.screens.notes.NotesUiState
import com.draroren.librarian.ui.util.FuzzyMatch
import com.draroren.librarian.ui.util.openFileWith
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBookQueries
import com.draroren.librarian.ui.voice.VoiceCommandController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Suppress("LongParameterList")
internal class PlayerScreenPlaybackController(
    private val playerViewModel: PlayerViewModel,
    private val uiState: State<PlayerUiState>,
    private val isPortrait: Boolean,
    private val activeSkin: SkinManifest,
    private val notesJumpState: NotesJumpState,
    private val detailsBookId: State<Int?>,
    private val navController: NavController,
    private val isSystemDarkTheme: Boolean,
    private val voiceCommandController: VoiceCommandController,
    private val screenNavigationState: ScreenNavigationState,
    private val playbackData: PlaybackState,
    private val notesUiState: State<NotesUiState>,
    private val settings: State<AppSettings>,
    private val autoStartVoiceBugReport: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val textToSpeaker: TextToSpeaker,
    private val snackbarHostState: SnackbarHostState,
    private val playbackInfo: PlaybackInfo,
    private val jumpLockState: JumpLockState?,
) : PlaybackController {
    override fun togglePlayPause() = playerViewModel.togglePlayPause()

    override fun previousChapter() = playerViewModel.previousChapter()

    override fun nextChapter() = playerViewModel.nextChapter()

    override fun skipBackward(seconds: Int) = playerViewModel.skipBackward(seconds)

    override fun skipForward(seconds: Int) = playerViewModel.skipForward(seconds)

    /**
     * The position is a fraction of the whole book; for example, 0.25 with a duration of 3,600,000
     * ms seeks to 900,000 ms.
     */
    override fun seekToPosition(position: Float) =
        playerViewModel.seekTo(
            (position * uiState.value.playbackInfo.durationMs).toLong(),
        )

    /**
     * The position is a fraction of the current chapter, so a chapter starting at 60,000 ms
     * lasting 120,000 ms with 0.5 seeks to 120,000 ms; nothing happens without a chapter or with a
     * non-positive chapter duration.
     */
    override fun seekToChapterPosition(chapterPosition: Float) {
        val chapter = uiState.value.playbackInfo.currentChapter ?: return
        if (chapter.durationMs <= 0) return
        playerViewModel.seekTo((chapter.startTimeMs + (chapterPosition * chapter.durationMs)).toLong())
    }

    override fun createBookmark() = playerViewModel.createBookmark()

    override fun openNotes() {
        // Drive mode prefers the drive-specific layout for the orientation and falls back to the
        // normal one when the skin defines none.
        val layoutElements =
            if (uiState.value.isDriveModeActive) {
                if (isPortrait) {
                    activeSkin.layout.drivePortrait ?: activeSkin.layout.portrait
                } else {
                    activeSkin.layout.driveLandscape ?: activeSkin.layout.landscape
                }
            } else if (isPortrait) {
                activeSkin.layout.portrait
            } else {
                activeSkin.layout.landscape
            }
        // Skins with a notes pane jump to it; otherwise the notes screen is opened.
        val hasNotesPane = layoutElements.any { it.type == "swipeable-cover-notes" }
        if (hasNotesPane) {
            notesJumpState.requestJump()
        } else {
            // With no details book id, nothing is opened.
            detailsBookId.value?.let { bookId ->
                navController.navigate(Screen.bookNotes(bookId))
            }
        }
    }

    override fun openBookmarks() = playerViewModel.showBookmarks()

    override fun openChapters() = playerViewModel.showChapterSelector()

    override fun openSpeedSelector() = playerViewModel.showSpeedSelector()

    override fun openSleepTimer() = playerViewModel.showSleepTimer()

    override fun start5xForwardSpeed() = playerViewModel.start5xForwardSpeed()

    override fun stop5xForwardSpeed() = playerViewModel.stop5xForwardSpeed()

    override fun start5xBackwardSpeed() = playerViewModel.start5xBackwardSpeed()

    override fun stop5xBackwardSpeed() = playerViewModel.stop5xBackwardSpeed()

    /**
     * The argument is true when the system theme is light.
     */
    override fun enterDriveMode() = playerViewModel.enterDriveMode(!isSystemDarkTheme)

    override fun exitDriveMode() = playerViewModel.exitDriveMode()

    override fun toggleDriveModeBrightness() = playerViewModel.toggleDriveModeBrightness()

    override fun voiceCommand() = voiceCommandController.start()

    override fun openCoverFullscreen() = playerViewModel.showCoverFullscreen()

    override fun toggleTimeMode() = playerViewModel.toggleSkinPlayerShowTimeRemaining()

    override fun toggleChapterTimeMode() = playerViewModel.cycleSkinPlayerChapterTimeMode()

    // A locked skin button taps into the lock's hint instead, so this mostly locks.
    override fun toggleJumpLock() {
        // Does nothing when no lock state was supplied.
        jumpLockState?.let { if (it.isLocked) it.unlock() else it.lock() }
    }

    override fun showScreen(id: String) = screenNavigationState.requestScreen(id)

    override fun openLinkedFileNote(noteId: Int) {
        val note = notesUiState.value.notes.find { it.id == noteId } ?: return
        val filePath = note.linkedFilePath ?: return
        // Returns silently when the note is missing or has no linked path, and the note content
        // stands in for the file name when none is stored.
        val filename = note.linkedFileName ?: note.content
        if (settings.value.preferInAppFileViewer && supportsInAppFileViewer(filename)) {
            navController.navigate(
                Screen.fileViewer(
                    path = filePath,
                    name = filename,
                    bookId = playbackData.bookId,
                ),
            )
        } else {
            // This BookFile exists only to derive a MIME type from the file name's category, so
            // its size is given as zero.
            openFileWith(
                filePath,
                BookFile(
                    name = filename,
                    path = filePath,
                    sizeBytes = 0L,
                    category = filename.toBookFileCategory(),
                ).mimeType,
            )
        }
    }

    override fun play() = playerViewModel.play()

    override fun pause() = playerViewModel.pause()

    override fun seekToChapterIndex(index: Int) {
        val chapters = uiState.value.chapters
        // Out-of-range indexes are ignored.
        if (index in chapters.indices) {
            playerViewModel.seekToChapter(chapters[index])
        }
    }

    override fun seekToChapterName(name: String) {
        val chapters = uiState.value.chapters
        // Chapter titles are fuzzy-matched against the spoken name, and no seek happens when
        // nothing matches.
        val match = FuzzyMatch.bestMatch(name, chapters) { it.title }
        if (match != null) {
            playerViewModel.seekToChapter(match)
        }
    }

    override fun switchToBookByName(name: String) = playerViewModel.switchToBookByFuzzyName(name)

    override fun setSpeed(speed: Float) {
        // The same range is used by adjustSpeed.
        val clamped = speed.coerceIn(0.5f, 3.5f)
        playerViewModel.setPlaybackSpeed(clamped)
    }

    override fun adjustSpeed(delta: Float) {
        val current = uiState.value.playbackInfo.playbackSpeed
        // Rounds to one decimal place. For example, 1.0 plus 0.25 gives 12.5, which rounds to 13,
        // so the speed becomes 1.3. A result of 3.9 is then clamped to 3.5.
        val newSpeed = ((current + delta) * 10).roundToInt() / 10f
        val clamped = newSpeed.coerceIn(0.5f, 3.5f)
        playerViewModel.setPlaybackSpeed(clamped)
    }

    /**
     * Minutes are converted to milliseconds, so 15 becomes 900,000.
     */
    override fun setSleepTimerMinutes(minutes: Int) =
        playerViewModel.startSleepTimer(minutes * 60_000L)

    override fun cancelSleepTimer() = playerViewModel.cancelSleepTimer()

    override fun showVoiceHelp() {
        voiceCommandController.requestHelp()
    }

    override fun startBugReport() {
        // The shared flag stays true after this call for anything reading autoStartVoiceBugReport.
        autoStartVoiceBugReport.value = true
        playerViewModel.showBugReportDialog()
    }

    override fun listBooks() {
        // Returns at once while the listing is spoken and shown in a coroutine; the three query
        // methods below work the same way.
        scope.launch {
            speakAllBooks(playerViewModel, textToSpeaker, snackbarHostState)
        }
    }

    override fun listInProgressBooks() {
        scope.launch {
            speakInProgressBooks(playerViewModel, textToSpeaker, snackbarHostState)
        }
    }

    override fun searchBooks(query: String) {
        scope.launch {
            speakSearchBooks(query, playerViewModel, textToSpeaker, snackbarHostState)
        }
    }

    override fun bookDetails(name: String) {
        scope.launch {
            speakBookDetails(name, playerViewModel, textToSpeaker, snackbarHostState)
        }
    }

    override fun announceCurrentBook() {
        // Uses the PlaybackInfo captured at construction rather than uiState. It speaks
        // synchronously, then shows the same text in a snackbar from a coroutine.
        val announcement = VoiceBookQueries.announceCurrentBook(playbackInfo.book)
        textToSpeaker.speak(announcement)
        scope.launch {
            announceCurrentBook(snackbarHostState, announcement)
        }
    }
}
