/*
 * Runs the desktop library, notes, details and queue screens on the app's real Koin modules, with
 * user.home pointed at a temporary home whose Audiobooks folder is the library root. Each test
 * calls startApp, then writes placeholder audio files into that folder and either syncs or waits
 * for a scan. MinuteLongAudio replaces the media extractors, so these few zero bytes count as
 * minute-long audio with no tags. Tests drive the Compose UI, or call repositories and view models
 * straight from the container, then poll the stored data. tearDown stops Koin and restores the
 * real home after each test.
 */
package com.draroren.librarian.library

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.metadata.AudioMetadata
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformAudioExtractor
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.navigation.LocalNavController
import com.draroren.librarian.ui.screens.details.BookDetailsScreen
import com.draroren.librarian.ui.screens.library.LibraryScreen
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.library.updateBookStatus
import com.draroren.librarian.ui.screens.notes.NotesScreen
import com.draroren.librarian.ui.screens.queue.QueueManagerScreen
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** Test double for the JavaFX media engine: every file lasts a minute and has no tags. */
private object MinuteLongAudio : PlatformAudioExtractor, PlatformMetadataExtractor {
    override suspend fun extractMetadata(filePath: String): AudioMetadata? = null
    override suspend fun extractEmbeddedCover(filePath: String): ByteArray? = null
    override suspend fun extractChapters(filePath: String): List<ChapterInfo> = emptyList()
    /**
     * Every file lasts 60,000 ms, so the 30,000 ms of progress set below is half a book.
     */
    override suspend fun extractDuration(filePath: String): Long? = 60_000L
    /**
     * Accepts any file, which lets the zero-filled placeholders below count as audio.
     */
    override suspend fun isValidAudioFile(filePath: String): Boolean = true
    /**
     * No tags are found, so the books are shown under their folder names, as the tests expect.
     */
    override suspend fun extractFromAudioTags(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    override suspend fun extractFromMetadataFiles(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    /**
     * This double writes nothing.
     */
    override suspend fun createLibrarianJson(bookPath: String, metadata: SharedMetadataExtractor.ExtractedMetadata) {}
}

// The library and notes screens on the app's own container, with the app's data in a temporary home.
@OptIn(ExperimentalTestApi::class)
class LibraryScreensTest {
    private val realHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("librarian-home").toFile()
    private val root = File(home, "Audiobooks")

    /**
     * user.home is set before the container starts, so the app's data falls under the temporary
     * home.
     */
    private fun startApp(): Koin {
        System.setProperty("user.home", home.absolutePath)
        val koin = startKoin {
            modules(
                appModule, desktopModule, desktopSharedModule,
                module {
                    single<PlatformAudioExtractor> { MinuteLongAudio }
                    single<PlatformMetadataExtractor> { MinuteLongAudio }
                },
            )
        }.koin
        // The root exists before the content path is set to it.
        root.mkdirs()
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.absolutePath) }
        return koin
    }

    @AfterTest
    fun tearDown() {
        // Koin is global, and stopping it lets the next test's startApp start a fresh container.
        stopKoin()
        System.setProperty("user.home", realHome)
        // The app may still write to its database for a moment after a test, so the home goes at exit.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    @Test
    fun theLibraryListsTheBooksOfItsFolder() = runComposeUiTest {
        startApp()
        // Sixteen zero bytes per file are enough, since MinuteLongAudio accepts and times every
        // file.
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        File(root, "Ursula Le Guin/Earthsea").mkdirs()
        File(root, "Ursula Le Guin/Earthsea/part1.m4b").writeBytes(ByteArray(16))

        // The screen's own scan finds the books; this test makes no sync call.
        setContent { LibraryScreen(rememberNavController()) }

        // The scan lists its books one at a time, so the test waits for both.
        waitUntil(timeoutMillis = 20_000) { listOf("Dune", "Earthsea").all { onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun theStorageCardCountsTheBooksOfTheFirstScan() = runComposeUiTest {
        startApp()
        File(root, "Frank Herbert/Dune").mkdirs()
        // 4096 bytes makes a size in kilobytes, so the wait looks for text containing "KB used".
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(4096))

        setContent { LibraryScreen(rememberNavController()) }

        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("KB used", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aStatusChosenInTheLibraryOutlastsARescanOfTheFolder() = runBlocking {
        val koin = startApp()
        // The view model starts on the empty library, so its start-up check ends without a validation of its own
        // that could race the writes below.
        val library = koin.get<LibraryViewModel>()
        library.uiState.first { it.isDatabaseEmpty != null }
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        val books = koin.get<BookRepository>()
        // single fails unless the sync returns exactly one id.
        val bookId = books.syncLibrary().getOrThrow().single()
        // Half listened to, as the player leaves it in the database and in the book's librarian.json.
        books.updateProgress(bookId, 30_000, null, false)
        koin.get<MetadataService>().updateProgress("Frank Herbert/Dune", 30_000, null, false)

        // Sets a half-listened book back to NotStarted.
        library.updateBookStatus(books.getBook(bookId).getOrThrow()!!, BookStatus.NotStarted)
        // A later write in the folder (events.json) has the next validation rebuild the book from its files.
        File(root, "Frank Herbert/Dune").setLastModified(System.currentTimeMillis() + 60_000)
        books.validateBooks().getOrThrow()

        // The rebuild from the files must keep the chosen status rather than derive one from the
        // progress.
        assertEquals(BookStatus.NotStarted, books.getBook(bookId).getOrThrow()!!.status)
    }

    @Test
    fun aSavedNoteIsListedAgain() = runComposeUiTest {
        val koin = startApp()
        // Notes belong to a book of the library, so the folder gets one and the library is scanned.
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        // The notes screen needs a real book id, so the sync is awaited before composing.
        val bookId = runBlocking { koin.get<BookRepository>().syncLibrary().getOrThrow().single() }
        setContent { NotesScreen(bookId = bookId, onBackClick = {}, viewModel = koin.get()) }

        runOnUiThread { onNodeWithContentDescription("Add note").performClick() }
        // The editor's field shows its placeholder until typed into; the search field shows another.
        onNodeWithText("Write your note…").performTextInput("The spice must flow")
        runOnUiThread { onNodeWithText("Save").performClick() }

        // The saved note's text must appear in the list once it is stored and read back.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("The spice must flow")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The library shown on [root] with one scanned book, Dune; returns its id. */
    private fun androidx.compose.ui.test.ComposeUiTest.libraryWithDune(koin: Koin): Int {
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        // Synced before the screen is shown, so the id is known and Dune is already listed.
        val bookId = runBlocking { koin.get<BookRepository>().syncLibrary().getOrThrow().single() }
        setContent { LibraryScreen(rememberNavController()) }
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Dune")).fetchSemanticsNodes().isNotEmpty() }
        // A long press on the title opens the book's menu, which each caller then uses.
        onNodeWithText("Dune").performTouchInput { longClick() }
        return bookId
    }

    @Test
    fun deletingABookFromItsMenuAsksFirst() = runComposeUiTest {
        libraryWithDune(startApp())

        // This first Delete is the menu item; the next one is the dialog's confirm button, which
        // has the same label.
        onNodeWithText("Delete").performClick()
        // The confirmation names the book; nothing is removed before it is answered.
        onNodeWithText("Delete this book and its files?").assertExists()
        assertTrue(File(root, "Frank Herbert/Dune").exists())
        // Confirming removes the book's folder from disk, which the wait below polls for.
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 10_000) { !File(root, "Frank Herbert/Dune").exists() }
    }

    @Test
    fun theMenuTagsPinsAndListsABook() = runComposeUiTest {
        val koin = startApp()
        val bookId = libraryWithDune(koin)
        val settings = koin.get<SettingsManager>()

        // The first Tags is the menu item, and the second is the dialog's text field with the same
        // label.
        onNodeWithText("Tags").performClick()
        // A comma-separated entry is stored as two tags, in the order typed.
        onNodeWithText("Tags").performTextInput("desert, classic")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 10_000) {
            runBlocking { koin.get<BookRepository>().getBook(bookId).getOrNull()?.userTags } == listOf("desert", "classic")
        }

        // Each action starts from a new long press on Dune.
        onNodeWithText("Dune").performTouchInput { longClick() }
        onNodeWithText("Pin books in progress").performClick()
        // Waiting for false means pinning starts on and this menu item turns it off.
        waitUntil(timeoutMillis = 5_000) { !settings.settings.value.pinInProgressBooks }

        onNodeWithText("Dune").performTouchInput { longClick() }
        onNodeWithText("More options").performClick()
        onNodeWithText("Add to list").performClick()
        // The sheet's lists are read on a background dispatcher, so its first frame may have none.
        waitUntilAtLeastOneExists(hasText("Up next"), 10_000)
        onNodeWithText("Up next").performClick()
        val lists = koin.get<BookListRepository>()
        waitUntil(timeoutMillis = 10_000) {
            // Passes once any stored list holds the book; "Up next" is the list picked above.
            runBlocking { lists.observeLists().first().any { lists.observeBooksInList(it.id).first().any { b -> b.id == bookId } } }
        }
        // Adding the book to a list leaves the pin setting as the earlier step left it.
        assertFalse(settings.settings.value.pinInProgressBooks)
    }

    @Test
    fun bookDetailsEditTheTagsAndTheFileOrder() = runComposeUiTest {
        val koin = startApp()
        File(root, "Frank Herbert/Dune").mkdirs()
        // Two files, so there is an order to change.
        listOf("01.mp3", "02.mp3").forEach { File(root, "Frank Herbert/Dune/$it").writeBytes(ByteArray(16)) }
        val books = koin.get<BookRepository>()
        val bookId = runBlocking { books.syncLibrary().getOrThrow().single() }
        setContent {
            BookDetailsScreen(
                bookId = null, apiId = null, localId = bookId, onBackClick = {}, onPlay = {}, onPlayAt = { _, _ -> },
                onBookSelected = {}, onOpenSettings = {}, onOpenCoverBrowser = { _, _ -> }, onGenreClick = {},
                onAuthorClick = { _, _ -> }, onSeriesClick = { _, _ -> }, onFileClick = { _, _ -> }, onHistoryClick = { _, _ -> },
                viewModel = koin.get(),
            )
        }
        // The second file's name shows once the details have loaded.
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("02.mp3")).fetchSemanticsNodes().isNotEmpty() }

        // The details screen opens its tag editor from an icon, found by its content description.
        onNodeWithContentDescription("Tags").performClick()
        onNodeWithText("Tags").performTextInput("desert")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("desert")).fetchSemanticsNodes().isNotEmpty() }

        // The new order is kept with the book, where the library and the player read it.
        onAllNodesWithContentDescription("Move file down")[0].performClick()
        waitUntil(timeoutMillis = 10_000) {
            // Moving the first file down swaps it with the second.
            runBlocking { books.getBook(bookId).getOrNull()?.audioFiles?.map { it.name } } == listOf("02.mp3", "01.mp3")
        }
        // The reorder keeps the tag saved before it.
        assertEquals(listOf("desert"), runBlocking { books.getBook(bookId).getOrNull()?.userTags })
    }

    @Test
    fun theSearchStillFiltersWhenTheLibraryIsOpenedAgain() = runComposeUiTest {
        startApp()
        listOf("Frank Herbert/Dune", "Ursula Le Guin/Earthsea").forEach { File(root, it).mkdirs(); File(root, "$it/01.mp3").writeBytes(ByteArray(16)) }
        // Toggling shown removes LibraryScreen from the composition and adds it back.
        var shown by mutableStateOf(true)
        setContent { if (shown) LibraryScreen(rememberNavController()) }
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Earthsea")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Search books").performTextInput("Dune")
        // Earthsea leaves the list once the search reads Dune.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Earthsea")).fetchSemanticsNodes().isEmpty() }

        // Coming back to the library syncs it again; the list keeps to the search.
        shown = false
        waitForIdle()
        shown = true
        // waitUntil throws after 5 seconds without a match, so assertFails passes only if Earthsea
        // stays hidden through the reopened screen's sync.
        assertFails { waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Earthsea")).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun withTheNavigationOnTheLeftTheLibraryShowsTheSideRail() = runComposeUiTest {
        val settings = startApp().get<SettingsManager>()
        // Only the landscape navigation position changes; the rest of the player UI configuration
        // is copied as it was.
        runBlocking { settings.updatePlayerUIConfiguration(settings.settings.value.playerUIConfiguration.copy(landscapeNavPosition = "LEFT")) }
        setContent {
            val nav = rememberNavController()
            CompositionLocalProvider(LocalNavController provides nav) { LibraryScreen(nav) }
        }
        // The "Statistics" entry shows that the side rail was drawn.
        waitUntilAtLeastOneExists(hasText("Statistics"), 10_000)
    }

    @Test
    fun thePlayQueueDialogOfTheQueueScreenClearsTheQueue() = runComposeUiTest {
        val koin = startApp()
        listOf("Frank Herbert/Dune", "Ursula Le Guin/Earthsea", "Iain Banks/Excession").forEach { File(root, it).mkdirs(); File(root, "$it/01.mp3").writeBytes(ByteArray(16)) }
        val queues = koin.get<PlayQueueRepository>()
        // All three synced books go into a new queue, which is then made the active one.
        runBlocking { queues.setActiveQueue(queues.createQueue("Listening Queue", koin.get<BookRepository>().syncLibrary().getOrThrow()).id) }
        setContent { QueueManagerScreen(onNavigateBack = {}, onPlayBook = {}, libraryViewModel = koin.get()) }

        onNodeWithContentDescription("Play queue").performClick()
        // The dialog counts the active queue's three books.
        waitUntilAtLeastOneExists(hasText("3 books in the queue"), 10_000)
        // Clear empties the active queue that the dialog shows.
        onNodeWithText("Clear").performClick()
        // The stored queue, which the next start reads, is the one emptied.
        waitUntil(timeoutMillis = 10_000) { runBlocking { queues.getActiveQueue()?.bookIds } == emptyList<Int>() }
    }
}
