/*
 * Exercises single settings screens and rows in Compose UI tests. Each test instance gets its own
 * temporary user.home, so stored settings and app data start from nothing. Tests that need the
 * app's services call startApp first and take objects from the Koin it returns; tests of plain
 * rows skip it. tearDown stops Koin so the next startApp can start it again, then restores
 * user.home.
 */
package com.draroren.librarian.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.desktop.writeWav
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.TimeFormatPreference
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.components.DownloadItem
import com.draroren.librarian.ui.screens.ftue.FtueScreen
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.player.LookAndFeelScreen
import com.draroren.librarian.ui.screens.settings.ApiSelectionScreen
import com.draroren.librarian.ui.screens.settings.DateFormatPreferenceRow
import com.draroren.librarian.ui.screens.settings.SettingsSearchIndex
import com.draroren.librarian.ui.screens.settings.TimeFormatPreferenceRow
import com.draroren.librarian.ui.screens.settings.WeekStartPreferenceRow
import com.draroren.librarian.ui.screens.settings.subscreens.DiagnosticsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.DownloadsSettingsScreen
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// Settings screens on the app's own container, with the app's data in a temporary home.
@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    /**
     * Read before startApp changes it, so tearDown can put it back.
     */
    private val realHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("librarian-home").toFile()

    /**
     * Set before startKoin, so anything created while the modules start already sees the temporary
     * home.
     */
    private fun startApp(): Koin {
        System.setProperty("user.home", home.absolutePath)
        return startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
    }

    @AfterTest
    fun tearDown() {
        // Without stopKoin, the next test's startKoin would find a Koin context that is already
        // started.
        stopKoin()
        System.setProperty("user.home", realHome)
        // The library's view model may still read its database for a moment, so the home goes at exit.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    @Test
    fun aSwitchOnTheDownloadsScreenIsStored() = runComposeUiTest {
        val settings = startApp().get<SettingsManager>()
        setContent { DownloadsSettingsScreen(navController = rememberNavController()) }

        // Wi-Fi only is on by default; the row toggles it.
        onAllNodesWithText("Wi-Fi only")[0].performClick()
        // The first wait checks the live value of the manager the screen used. The second builds a
        // separate manager, which passes only once the change has reached storage.
        waitUntil(timeoutMillis = 5_000) { !settings.settings.value.wifiOnlyDownloads }
        // Written to settings.properties: a fresh manager reads it back.
        waitUntil(timeoutMillis = 5_000) { !DesktopSettingsManagerImpl().settings.value.wifiOnlyDownloads }
    }

    @Test
    fun storageShowsTheUsageAndNoDeletionWhileThePlayerHasNoFinishedDownload() = runComposeUiTest {
        val koin = startApp()
        val root = File(home, "Audiobooks")
        // One WAV under an author/title folder, then the content path and a sync, so the storage
        // screen has library data to measure.
        writeWav(File(root, "Ann Author/Open Book").apply { mkdirs() }.resolve("01.wav"), 1000)
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.path) }
        koin.get<LibraryViewModel>().syncLibrary()
        setContent { DownloadsSettingsScreen(navController = rememberNavController()) }

        // Substring match, so any figure in front of "KB used" passes; the 20 s limit covers the
        // library sync.
        waitUntilAtLeastOneExists(hasText("KB used", substring = true), 20_000)
        // The player deletes whatever book it holds; with none finished there is nothing to offer.
        onNodeWithText("Delete finished download").assertDoesNotExist()
    }

    @Test
    fun aDownloadRowNamesItsStatus() = runComposeUiTest {
        val downloads = startApp().get<DownloadManager>()
        setContent {
            // A progress value built with PAUSED status and no real download, so only the row's
            // wording is tested.
            val paused = DownloadProgress(bookId = 1, bookTitle = "Harbour Tales", status = DownloadStatus.PAUSED)
            DownloadItem(paused, downloads, onDownloadClick = {}, onCancelClick = {}, onNavigateToBook = {})
        }
        onNodeWithText("Paused").assertExists()
    }

    @Test
    fun diagnosticsShowThePendingEventCount() = runComposeUiTest {
        val koin = startApp()
        // One queued seek for book 7; the diagnostics screen is expected to count it as pending.
        runBlocking { koin.get<EventSyncManager>().queueSeek(bookId = 7, fromPositionMs = 0, toPositionMs = 1_000) }
        setContent { DiagnosticsSettingsScreen(rememberNavController()) }

        waitUntilAtLeastOneExists(hasText("Pending: 1"), 5_000)
    }

    @Test
    fun theFirstRunWizardMovesFromWelcomeToStorage() = runComposeUiTest {
        startApp()
        setContent { FtueScreen(onComplete = {}) }
        // Checked without waiting: the welcome page must be there in the first composition.
        onNodeWithText("Welcome to Librarian").assertExists()

        onNodeWithText("Next").performClick()
        waitUntilAtLeastOneExists(hasText("Choose folder"), 5_000)
    }

    @Test
    fun afterAResetTheFirstRunWizardStillMovesOn() = runComposeUiTest {
        val settings = startApp().get<SettingsManager>()
        // About → Reset: the settings go back to their defaults, so the app shows the wizard again.
        runBlocking {
            settings.updateHasSeenFtue(true)
            // The wizard is marked as seen before the reset, so the test covers a wizard reached
            // through resetToDefaults rather than through an empty store.
            settings.resetToDefaults()
        }
        setContent { FtueScreen(onComplete = {}) }

        onNodeWithText("Next").performClick()
        waitUntilAtLeastOneExists(hasText("Choose folder"), 5_000)
    }

    @Test
    fun theDateAndTimeChoicesReadAsWords() = runComposeUiTest {
        setContent {
            Column {
                DateFormatPreferenceRow(DateFormatPreference.AUTO, {})
                TimeFormatPreferenceRow(TimeFormatPreference.AUTO, {})
                WeekStartPreferenceRow(WeekStartPreference.MONDAY, {})
            }
        }
        // Only existence is checked, so "Sunday" passes whether it is the selected value or one of
        // the offered choices.
        listOf("Month/day/year", "24-hour", "Sunday").forEach { onNodeWithText(it).assertExists() }
    }

    @Test
    fun theServerSelectionScreenTestsAUrl() = runComposeUiTest {
        // A one-route server on a free loopback port; the ping answers 200 with the two bytes ok,
        // which matches the declared length of 2.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/health/ping") { exchange ->
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
        // finally stops the server even when a wait times out.
        try {
            startApp()
            setContent { ApiSelectionScreen(onNavigateBack = {}) }

            // Only the bare host and port are typed; the test expects the screen to reach
            // /health/ping, the one route that answers.
            onNodeWithText("Base URL").performTextReplacement("http://127.0.0.1:${server.address.port}")
            onNodeWithText("Test server").performClick()
            waitUntilAtLeastOneExists(hasText("Verified"), 10_000)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theNavPositionSearchResultOpensLookAndFeelWithItsRowFirst() = runComposeUiTest {
        startApp()
        // single fails the test if the search index has no entry, or more than one, with this id;
        // the part after focus= becomes the screen's focusAnchor.
        val route = SettingsSearchIndex.entries.single { it.entryId == "ui_config_nav_position" }.route
        setContent { LookAndFeelScreen(rememberNavController(), focusAnchor = route.substringAfter("focus=")) }

        // The position chips are on the UI configuration screen.
        assertTrue(onNodeWithText("UI configuration").getUnclippedBoundsInRoot().top < onNodeWithText("Skins").getUnclippedBoundsInRoot().top)
    }
}
