/*
 * Checks file-drop sync through a shared folder. Two LocalFolderSyncProvider instances with
 * different device ids share one temporary directory: the laptop's push writes one named file, and
 * the laptop's pull returns only the desktop's event and book stats. The second test uses the app
 * container from startOnlineApp with only a local folder path set and checks that performFullSync
 * writes an events file there.
 */
package com.draroren.librarian.backends

import com.draroren.librarian.domain.metadata.DesktopFileOperations
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.sync.LocalFolderSyncProvider
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin

/** File-drop sync through a shared local folder: each device writes its own file and reads the others'. */
class LocalFolderSyncTest {
    /**
     * Stops the container started in the second test, so a later test can start its own.
     */
    @AfterTest
    fun tearDown() = stopKoin()

    /**
     * Every event shares the same book, type, time and position; only id and device id differ.
     */
    private fun event(id: String, deviceId: String) = ListeningEvent(
        id = id,
        bookId = 42,
        eventType = EventType.SESSION_END,
        timestampMs = 1_700_000_000_000,
        positionMs = 90_000,
        deviceId = deviceId,
        timezone = "UTC",
    )

    @Test
    fun writesAnEventFileAndReadsAnotherDevicesBack() = runBlocking {
        System.setProperty("user.home", Files.createTempDirectory("folder-sync-home").toString())
        val shared = Files.createTempDirectory("folder-sync").toString()
        val fileOperations = DesktopFileOperations(DesktopSettingsManagerImpl())
        val laptop = LocalFolderSyncProvider(fileOperations, shared, "laptop")
        val desktop = LocalFolderSyncProvider(fileOperations, shared, "desktop")

        // One event gives pushed = 1. The file name must be librarian-events-laptop- followed by
        // digits and .json.
        val pushed = laptop.push(listOf(event("e-laptop", "laptop")), emptyList())
        assertEquals(1, pushed.pushed)
        val written = File(shared, "librarian-sync/events").listFiles().orEmpty().map { it.name }
        assertTrue(written.single().matches(Regex("librarian-events-laptop-\\d+\\.json")), "$written")

        desktop.push(listOf(event("e-desktop", "desktop")), listOf(BookStats(bookId = 42, lastPositionMs = 90_000)))
        // Pulling from 0 places no lower bound on file time. The result holds the desktop's event
        // but not the laptop's own.
        val pulled = laptop.pull(0)
        assertEquals(listOf("e-desktop"), pulled.events.map { it.id })
        assertEquals(listOf(42), pulled.bookStats.map { it.bookId })
        assertTrue(pulled.maxFileTimestampMs > 0)
    }

    @Test
    fun theAppsEventSyncDropsItsEventsFileWithNoServerConnected() = runBlocking {
        val shared = Files.createTempDirectory("folder-sync").toFile()
        val koin = startOnlineApp(Files.createTempDirectory("folder-sync-home").toFile())
        koin.get<SettingsManager>().updateLocalFolderSyncPath(shared.path)
        val sync = koin.get<EventSyncManager>()
        sync.queueSeek(bookId = 7, fromPositionMs = 1_000, toPositionMs = 61_000)

        sync.performFullSync()

        val written = File(shared, "librarian-sync/events").listFiles().orEmpty().map { it.name }
        // The app's device id is not fixed in this test, so .+ accepts any id before the digits.
        assertTrue(written.any { it.matches(Regex("librarian-events-.+-\\d+\\.json")) }, "$written")
    }
}
