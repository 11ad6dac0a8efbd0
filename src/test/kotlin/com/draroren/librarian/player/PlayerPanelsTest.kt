package com.draroren.librarian.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.desktop.writeWav
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.PlayerLongPressIconButton
import com.draroren.librarian.ui.screens.player.PlayerPanels
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// The player's panels on the app's own container and its PlayerViewModel, with a book of one WAV file.
// Panels are opened on the UI thread, as the player's buttons open them: the view model's own writes of its state run
// there, and a write from the test's thread could be overwritten by one of them.
@OptIn(ExperimentalTestApi::class)
class PlayerPanelsTest {
    private val realHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("librarian-home").toFile()
    private lateinit var koin: Koin
    private lateinit var vm: PlayerViewModel

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
        // The app's own background writers outlive the container, so the folder goes when the JVM does.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    private fun ComposeUiTest.openBook(seconds: Int) {
        System.setProperty("user.home", home.absolutePath)
        koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        val root = File(home, "Audiobooks")
        val bookDir = File(root, "Test Author/Short Book").apply { mkdirs() }
        writeWav(File(bookDir, "01 Opening.wav"), seconds * 1000)
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.absolutePath) }
        // The library knows the book before the player opens it, so its first load writes no metadata whose change
        // would reload the player (and stop or rewind it) after the test has acted.
        runBlocking { koin.get<BookRepository>().syncLibrary().getOrThrow() }
        vm = koin.get()
        setContent {
            val uiState by vm.uiState.collectAsState()
            PlayerPanels(vm, uiState, rememberNavController())
        }
        vm.loadBookFromDirectory(bookDir.absolutePath)
        waitUntil(timeoutMillis = 20_000) { vm.uiState.value.let { it.playbackInfo.state == PlaybackState.IDLE && it.chapters.isNotEmpty() } }
    }

    private fun ComposeUiTest.click(text: String? = null, cd: String? = null) = runOnUiThread {
        if (text != null) onNodeWithText(text).performClick() else onNodeWithContentDescription(cd!!).performClick()
    }

    @Test
    fun aBookmarkIsCreatedThenListedEditedAndDeletedInTheHistoryDialog() = runComposeUiTest {
        openBook(seconds = 10)
        runOnUiThread { vm.showCreateBookmark() }
        waitUntilAtLeastOneExists(hasSetTextAction(), timeoutMillis = 5_000)
        runOnUiThread { onAllNodes(hasSetTextAction()).onFirst().performTextInput("Cliffhanger") }
        click(text = "Save")
        // The dialog closes once the saved bookmark is read back, after the write itself.
        waitUntil(timeoutMillis = 10_000) { !vm.uiState.value.showCreateBookmark }
        val bookId = vm.uiState.value.playbackInfo.book!!.id
        val storedBook = { runBlocking { koin.get<BookRepository>().getBook(bookId).getOrNull()!! } }
        waitUntil(timeoutMillis = 10_000) { storedBook().bookmarks.any { it.title == "Cliffhanger" } }

        runOnUiThread { vm.showBookmarks() }
        waitUntilAtLeastOneExists(hasText("Cliffhanger"), timeoutMillis = 10_000)
        click(cd = "Edit bookmark")
        waitUntilAtLeastOneExists(hasSetTextAction(), timeoutMillis = 5_000)
        runOnUiThread { onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Big reveal") }
        click(text = "Save")
        waitUntilAtLeastOneExists(hasText("Big reveal"), timeoutMillis = 10_000)
        click(cd = "Jump to bookmark")
        waitUntil(timeoutMillis = 10_000) { !vm.uiState.value.showBookmarks }
        waitUntil(timeoutMillis = 10_000) { storedBook().listeningHistory.isNotEmpty() }

        runOnUiThread { vm.showBookmarks() }
        waitUntilAtLeastOneExists(hasText("Big reveal"), timeoutMillis = 10_000)
        click(cd = "Delete bookmark")
        waitUntilAtLeastOneExists(hasText("No bookmarks yet"), timeoutMillis = 10_000)

        // The jump is listed under today, which can be cleared.
        click(text = "History")
        waitUntilAtLeastOneExists(hasContentDescription("Delete event"), timeoutMillis = 10_000)
        click(cd = "Delete day")
        waitUntilAtLeastOneExists(hasText("No listening history yet"), timeoutMillis = 10_000)
    }

    @Test
    fun theSpeedAndChapterSelectorsReachThePlayer() = runComposeUiTest {
        openBook(seconds = 10)
        val player = koin.get<AudioPlayer>()
        runOnUiThread { vm.showSpeedSelector() }
        waitUntilAtLeastOneExists(hasText("1.25x"), timeoutMillis = 5_000)
        click(text = "1.25x")
        waitUntil(timeoutMillis = 10_000) { player.playbackInfo.value.playbackSpeed == 1.25f }
        // The chip and the dialog's speed line both read 1.25x once the new speed is shown.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("1.25x").fetchSemanticsNodes().size == 2 }
        click(text = "Set as default speed")
        waitUntil(timeoutMillis = 10_000) { koin.get<SettingsManager>().settings.value.defaultPlaybackSpeed == 1.25f }
        click(text = "Done")

        vm.seekTo(6_000L)
        waitUntil(timeoutMillis = 10_000) { player.playbackInfo.value.totalBookPositionMs >= 5_000L }
        runOnUiThread { vm.showChapterSelector() }
        val chapter = vm.uiState.value.chapters.first()
        waitUntilAtLeastOneExists(hasText(chapter.title), timeoutMillis = 5_000)
        click(text = chapter.title)
        waitUntil(timeoutMillis = 10_000) { player.playbackInfo.value.totalBookPositionMs < 1_000L && !vm.uiState.value.showChapterSelector }
    }

    @Test
    fun aSleepTimerStartedInTheDialogIsExtendedAndCancelledFromItsBubble() = runComposeUiTest {
        openBook(seconds = 10)
        runOnUiThread { vm.showSleepTimer() }
        waitUntilAtLeastOneExists(hasText("5 minutes"), timeoutMillis = 5_000)
        click(text = "5 minutes")
        waitUntilAtLeastOneExists(hasContentDescription("Cancel sleep timer"), timeoutMillis = 5_000)
        click(cd = "Add 5 minutes")
        waitUntil(timeoutMillis = 5_000) { vm.sleepTimer.timerState.value.remainingTimeMs > 5 * 60_000L }
        click(cd = "Cancel sleep timer")
        waitUntil(timeoutMillis = 5_000) { !vm.sleepTimer.timerState.value.isActive }
    }

    @Test
    fun theBookFinishedDialogClosesTheContinueSeriesPrompt() = runComposeUiTest {
        openBook(seconds = 3)
        vm.togglePlayPause()
        waitUntilAtLeastOneExists(hasText("Book finished"), timeoutMillis = 30_000)
        waitUntil(timeoutMillis = 30_000) { vm.uiState.value.showContinueSeriesPrompt }
        click(text = "Close")
        waitUntilDoesNotExist(hasText("Book finished"), timeoutMillis = 10_000)
    }

    @Test
    fun playingTheNextBookFromTheBookFinishedDialogClosesIt() = runComposeUiTest {
        writeWav(File(home, "Audiobooks/Test Author/Next Book/01.wav").apply { parentFile.mkdirs() }, 10_000)
        openBook(seconds = 3)
        vm.togglePlayPause()
        waitUntilAtLeastOneExists(hasText("Next Book"), timeoutMillis = 30_000)
        // Read at the click: on the test's null sound device the next book plays to its end at once and is
        // rightly finished in turn, so a later look could see its own dialog.
        val atClick = runOnUiThread {
            onNodeWithText("Play").performClick()
            vm.uiState.value
        }
        assertTrue(!atClick.showContinueSeriesPrompt && atClick.completionSummary == null && !atClick.isLoadingCompletionSummary)
        waitUntil(timeoutMillis = 20_000) { vm.uiState.value.playbackInfo.book?.title == "Next Book" }
    }

    @Test
    fun theFullScreenCoverOfABookWithoutImagesEndsTheRequest() = runComposeUiTest {
        openBook(seconds = 3)
        vm.showCoverFullscreen()
        waitUntil(timeoutMillis = 10_000) { !vm.uiState.value.showCoverFullscreen }
    }

    @Test
    fun aMetadataChangeWhileABookLoadsKeepsItsAutoplayAndDetails() = runComposeUiTest {
        // The other book is scanned with the first by openBook, so no reload of its first metadata races the test.
        val other = File(home, "Audiobooks/Other Author/Other Book").apply { mkdirs() }
        writeWav(File(other, "01.wav"), 10_000)
        openBook(seconds = 10)
        val first = vm.uiState.value.playbackInfo.book!!.id
        vm.loadBookFromDirectory(other.absolutePath)
        waitUntil(timeoutMillis = 20_000) { vm.uiState.value.detailsBookId.let { it != null && it != first } }

        val repo = koin.get<BookRepository>()
        val stored = runBlocking { repo.getBook(first).getOrNull()!! }
        vm.loadBook(stored, autoPlay = true)
        // The library stores new chapter data for the book while the player loads it.
        runBlocking { repo.updateBookLocally(stored.copy(chaptersExtractedAt = 1L)) }
        // The null sound device plays the book to its end within a moment, so a moved position counts as played.
        waitUntil(timeoutMillis = 20_000) { koin.get<AudioPlayer>().playbackInfo.value.let { it.state == PlaybackState.PLAYING || it.totalBookPositionMs > 0 } }
        waitUntil(timeoutMillis = 10_000) { vm.uiState.value.detailsBookId == first }
    }

    // The hold-to-skip button reports the end of a long press once it is let go, and taps after it still count.
    @Test
    fun aLongPressOnTheHoldButtonEndsWhenReleasedAndALaterTapStillCounts() = runComposeUiTest {
        var ends = 0
        var taps = 0
        setContent {
            PlayerLongPressIconButton(
                onTap = { taps++ }, onLongPressStart = {}, onLongPressEnd = { ends++ },
                icon = Icons.Default.Forward30, contentDescription = "Hold to skip",
            )
        }
        onNodeWithContentDescription("Hold to skip").performTouchInput { longClick() }
        waitForIdle()
        assertEquals(1, ends)
        onNodeWithContentDescription("Hold to skip").performClick()
        waitForIdle()
        assertEquals(1, taps)
    }
}
