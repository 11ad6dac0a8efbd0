package com.draroren.librarian.library

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.metadata.AudioMetadata
import com.draroren.librarian.domain.metadata.PlatformAudioExtractor
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.library.LibraryScreen
import com.draroren.librarian.ui.screens.notes.NotesScreen
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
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
    override suspend fun extractDuration(filePath: String): Long? = 60_000L
    override suspend fun isValidAudioFile(filePath: String): Boolean = true
    override suspend fun extractFromAudioTags(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    override suspend fun extractFromMetadataFiles(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    override suspend fun createLibrarianJson(bookPath: String, metadata: SharedMetadataExtractor.ExtractedMetadata) {}
}

// The library and notes screens on the app's own container, with the app's data in a temporary home.
@OptIn(ExperimentalTestApi::class)
class LibraryScreensTest {
    private val realHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("librarian-home").toFile()
    private val root = File(home, "Audiobooks")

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
        root.mkdirs()
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.absolutePath) }
        return koin
    }

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    @Test
    fun theLibraryListsTheBooksOfItsFolder() = runComposeUiTest {
        startApp()
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        File(root, "Ursula Le Guin/Earthsea").mkdirs()
        File(root, "Ursula Le Guin/Earthsea/part1.m4b").writeBytes(ByteArray(16))

        setContent { LibraryScreen(rememberNavController()) }

        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Dune")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Earthsea").assertExists()
    }

    @Test
    fun aSavedNoteIsListedAgain() = runComposeUiTest {
        val koin = startApp()
        // Notes belong to a book of the library, so the folder gets one and the library is scanned.
        File(root, "Frank Herbert/Dune").mkdirs()
        File(root, "Frank Herbert/Dune/01.mp3").writeBytes(ByteArray(16))
        val bookId = runBlocking { koin.get<BookRepository>().syncLibrary().getOrThrow().single() }
        setContent { NotesScreen(bookId = bookId, onBackClick = {}, viewModel = koin.get()) }

        runOnUiThread { onNodeWithContentDescription("Add note").performClick() }
        // The editor's field shows its placeholder until typed into; the search field shows another.
        onNodeWithText("Write your note…").performTextInput("The spice must flow")
        runOnUiThread { onNodeWithText("Save").performClick() }

        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("The spice must flow")).fetchSemanticsNodes().isNotEmpty() }
    }
}
