package com.draroren.librarian.player

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.DesktopLibrarianApp
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.navigation.LocalNavController
import com.draroren.librarian.ui.screens.player.PlayerScreen
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.util.DesktopKeyboardShortcutBus
import com.draroren.librarian.ui.util.DesktopShortcut
import com.draroren.librarian.util.filesystem.LibraryPaths
import java.awt.Container
import java.awt.event.KeyEvent as AwtKeyEvent
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// The player screen draws the built-in skin on the app's own container; its skip button moves a
// book of one WAV file on by ten seconds, as does the window's shortcut key; a space typed into the
// Library search is text, not play/pause; the last book plays when
// the app opens if the setting says so; a book whose file is gone says so and offers a retry; a
// finished last book is not finished again when restored; a deleted book is not restored; the side
// rail chosen in Player UI shows on the player; the skin's new-character editor, once closed, does not open again
// when its page comes back from the cover.
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    private val realHome = System.getProperty("user.home")
    private val realTmp = System.getProperty("java.io.tmpdir")
    private val home = Files.createTempDirectory("librarian-home").toFile()
    private val root = File(home, "Audiobooks")

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
        System.setProperty("java.io.tmpdir", realTmp)
        // The app's own background writers outlive the container, so the folder goes when the JVM does.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    private fun ComposeUiTest.openBook(): File {
        val bookDir = startApp()
        // The library knows the book before the player opens it, so its first load writes no metadata whose change
        // would reload the player (and rewind it) after the test has acted.
        runBlocking { GlobalContext.get().get<BookRepository>().syncLibrary().getOrThrow() }
        setContent { PlayerScreen(rememberNavController(), dirPath = bookDir.absolutePath) }
        waitUntil(timeoutMillis = 20_000) { player().playbackInfo.value.book != null }
        return bookDir
    }

    private fun startApp(): File {
        System.setProperty("user.home", home.absolutePath)
        // Built-in skins are unpacked under the temporary folder; no older unpacked or cached copy stands in.
        System.setProperty("java.io.tmpdir", home.absolutePath)
        BuiltInSkins.manifestCache.clear()
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        val bookDir = File(root, "Test Author/Short Book").apply { mkdirs() }
        // Thirty seconds of 8 kHz 16-bit mono silence.
        val format = AudioFormat(8000f, 16, 1, true, false)
        val samples = ByteArray(8000 * 2 * 30)
        AudioSystem.write(AudioInputStream(samples.inputStream(), format, 240_000), AudioFileFormat.Type.WAVE, File(bookDir, "01.wav"))
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.absolutePath) }
        return bookDir
    }

    private fun player() = GlobalContext.get().get<AudioPlayer>()

    @Test
    fun theSkinsSkipButtonMovesTheBook() = runComposeUiTest {
        openBook()
        val player = player()
        waitUntilAtLeastOneExists(hasContentDescription("Skip forward 10"), timeoutMillis = 20_000)
        runOnUiThread { onNodeWithContentDescription("Skip forward 10").performClick() }
        waitUntil(timeoutMillis = 10_000) { player.playbackInfo.value.currentPositionMs == 10_000L }
    }

    @Test
    fun theSkinsTimesAreAtThePlaybackSpeedLikeTheBookmarkRows() = runComposeUiTest {
        openBook()
        val vm = GlobalContext.get().get<PlayerViewModel>()
        vm.setPlaybackSpeed(1.5f)
        vm.seekTo(15_000L)
        // 15 s into the 30 s book at 1.5x: 0:10 of 0:20.
        waitUntilAtLeastOneExists(hasText("0:10"), timeoutMillis = 20_000)
        waitUntilAtLeastOneExists(hasText("0:20"), timeoutMillis = 10_000)
    }

    @Test
    fun theNewCharacterEditorStaysClosedWhenItsPageComesBackFromTheCover() = runComposeUiTest {
        openBook()
        // The skin's cover/notes pane: cover, notes, characters.
        val pane = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        runOnUiThread { pane.performScrollToIndex(2) }
        waitUntilAtLeastOneExists(hasContentDescription("Add character"), timeoutMillis = 10_000)
        runOnUiThread { onNodeWithContentDescription("Add character").performClick() }
        waitUntilAtLeastOneExists(hasText("Add character"), timeoutMillis = 5_000)
        runOnUiThread { onNodeWithText("Cancel").performClick() }
        waitUntilDoesNotExist(hasText("Add character"), timeoutMillis = 5_000)

        runOnUiThread { pane.performScrollToIndex(0) }
        waitUntilDoesNotExist(hasContentDescription("Add character"), timeoutMillis = 10_000)
        runOnUiThread { pane.performScrollToIndex(2) }
        waitUntilAtLeastOneExists(hasContentDescription("Add character"), timeoutMillis = 10_000)
        waitForIdle()
        onNode(hasText("Add character")).assertDoesNotExist()
    }

    @Test
    fun theWindowsShortcutKeysReachThePlayer() = runComposeUiTest {
        openBook()
        waitForIdle()
        DesktopKeyboardShortcutBus.emit(DesktopShortcut.SKIP_FORWARD)
        waitUntil(timeoutMillis = 10_000) { player().playbackInfo.value.currentPositionMs == 10_000L }
    }

    // Making a key event that carries its AWT event is Compose's own internal API.
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aSpaceTypedIntoTheLibrarySearchIsTextNotPlayPause() = runComposeUiTest {
        val bookDir = startApp()
        val koin = GlobalContext.get()
        runBlocking { koin.get<SettingsManager>().updateHasSeenFtue(true) }
        setContent { DesktopLibrarianApp() }
        waitUntilAtLeastOneExists(hasContentDescription("Library"), timeoutMillis = 20_000)
        val vm = koin.get<PlayerViewModel>()
        vm.loadBook(Book(LibraryPaths.bookIdForPath(root.absolutePath, bookDir.absolutePath), "Short Book", isDownloaded = true, contentPath = bookDir.absolutePath))
        waitUntil(timeoutMillis = 20_000) { vm.uiState.value.playbackInfo.book != null }
        // The bar's Library button, whichever screen the app opened on.
        runOnUiThread { onNodeWithContentDescription("Library").performClick() }
        waitUntilAtLeastOneExists(hasSetTextAction(), timeoutMillis = 20_000)
        val search = onNode(hasSetTextAction())
        // A space as the window gets it from AWT: a key press, the character it types and a release.
        val space = listOf(
            KeyEvent(Key.Spacebar, KeyEventType.KeyDown, ' '.code, nativeEvent = AwtKeyEvent(Container(), AwtKeyEvent.KEY_PRESSED, 0, 0, AwtKeyEvent.VK_SPACE, ' ')),
            KeyEvent(Key.Unknown, KeyEventType.Unknown, ' '.code, nativeEvent = AwtKeyEvent(Container(), AwtKeyEvent.KEY_TYPED, 0, 0, AwtKeyEvent.VK_UNDEFINED, ' ')),
            KeyEvent(Key.Spacebar, KeyEventType.KeyUp, ' '.code, nativeEvent = AwtKeyEvent(Container(), AwtKeyEvent.KEY_RELEASED, 0, 0, AwtKeyEvent.VK_SPACE, ' ')),
        )
        runOnUiThread { search.performClick() }
        waitForIdle()
        runOnUiThread { space.forEach { search.performKeyPress(it) } }
        search.assert(hasText(" "))
        assertNotEquals(PlaybackState.PLAYING, vm.uiState.value.effectivePlaybackState)
    }

    @Test
    fun theLastBookPlaysWhenTheAppOpensIfTheSettingSaysSo() = runComposeUiTest {
        val bookDir = startApp()
        val koin = GlobalContext.get()
        runBlocking {
            koin.get<SettingsManager>().updateAutoStartPlayback(true)
            val book = Book(LibraryPaths.bookIdForPath(root.absolutePath, bookDir.absolutePath), "Short Book", isDownloaded = true, contentPath = bookDir.absolutePath)
            koin.get<PlayerStateManager>().saveLastPlayedBook(book, 0L)
        }
        setContent { PlayerScreen(rememberNavController()) }
        // Without a sound card the clip may run out at once, so having moved counts as having played.
        waitUntil(timeoutMillis = 30_000) { player().playbackInfo.value.let { it.state == PlaybackState.PLAYING || it.currentPositionMs > 0 } }
    }

    @Test
    fun aBookWhoseFileIsGoneSaysSoAndRetryLoadsIt() = runComposeUiTest {
        val wav = File(openBook(), "01.wav")
        val away = File(home, "01.wav")
        wav.renameTo(away)
        val vm = GlobalContext.get().get<PlayerViewModel>()
        vm.loadBook(vm.uiState.value.lastLoadedBook!!)
        waitUntilAtLeastOneExists(hasText("The audio file was not found."), timeoutMillis = 20_000)
        // Nothing of the book stays loaded: no length, no chapters.
        assertEquals(0L, player().playbackInfo.value.totalBookDurationMs)

        away.renameTo(wav)
        runOnUiThread { onNodeWithText("Retry").performClick() }
        waitUntil(timeoutMillis = 20_000) { player().playbackInfo.value.let { it.state == PlaybackState.IDLE && it.totalBookDurationMs == 30_000L } }
    }

    @Test
    fun aFinishedLastBookRestoredAtItsEndIsNotFinishedAgain() = runComposeUiTest {
        startApp()
        val koin = GlobalContext.get()
        val books = koin.get<BookRepository>()
        runBlocking {
            val id = books.syncLibrary().getOrThrow().single()
            books.updateProgress(id, 30_000L, null, isFinished = true)
            koin.get<PlayerStateManager>().saveLastPlayedBook(books.getBook(id).getOrThrow()!!, 30_000L)
        }
        setContent { PlayerScreen(rememberNavController()) }
        waitUntil(timeoutMillis = 20_000) { player().playbackInfo.value.let { it.durationMs > 0 && it.totalBookPositionMs == 30_000L } }
        // The view model's own check of this position, which would start the summary of a book finished now.
        runBlocking { koin.get<PlayerViewModel>().checkSeriesAutoDownloadAndContinuation(player().playbackInfo.value) }
        val state = koin.get<PlayerViewModel>().uiState.value
        assertFalse(state.isLoadingCompletionSummary || state.completionSummary != null)
    }

    @Test
    fun aDeletedBookIsNotRestoredAtTheNextStart() = runComposeUiTest {
        openBook()
        val states = GlobalContext.get().get<PlayerStateManager>()
        val book = player().playbackInfo.value.book!!
        runBlocking {
            states.saveLastPlayedBook(book, 0L)
            GlobalContext.get().get<BookRepository>().deleteBook(book.id, deleteFiles = true)
        }
        waitUntil(timeoutMillis = 10_000) { runBlocking { states.getLastPlayedBook() } == null }
    }

    @Test
    fun theSideRailChosenInPlayerUiShowsOnThePlayer() = runComposeUiTest {
        val bookDir = startApp()
        val settings = GlobalContext.get().get<SettingsManager>()
        runBlocking { settings.updatePlayerUIConfiguration(settings.settings.first().playerUIConfiguration.copy(landscapeNavPosition = "LEFT")) }
        setContent {
            val nav = rememberNavController()
            CompositionLocalProvider(LocalNavController provides nav) { PlayerScreen(nav, dirPath = bookDir.absolutePath) }
        }
        waitUntilAtLeastOneExists(hasText("Statistics"), timeoutMillis = 20_000)
    }
}
