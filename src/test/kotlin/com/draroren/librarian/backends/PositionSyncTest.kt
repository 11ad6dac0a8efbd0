package com.draroren.librarian.backends

import com.draroren.librarian.desktop.writeWav
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.util.ApiBaseUrl
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.stopKoin

/** A position and a bookmark made in the player reach the server's `/sync/positions` and `/sync/bookmarks`. */
class PositionSyncTest {
    @AfterTest
    fun tearDown() = stopKoin()

    @Test
    fun aSeekAndABookmarkInThePlayerArePushedToTheServer() = runBlocking {
        val home = Files.createTempDirectory("position-sync-home").toFile()
        val root = File(home, "Audiobooks")
        val bookDir = File(root, "Test Author/Short Book").apply { mkdirs() }
        writeWav(File(bookDir, "01.wav"), durationMs = 20_000)
        val posted = CopyOnWriteArrayList<String>()
        val reply = { ex: HttpExchange -> posted += ex.requestURI.path + " " + ex.bodyText(); 200 to """{"server_timestamp":"2026-01-01T00:00:00Z"}""" }
        LocalServer(mapOf("/api/v1/sync/positions" to reply, "/api/v1/sync/bookmarks" to reply)).use { server ->
            val koin = startOnlineApp(home)
            koin.get<SettingsManager>().updateContentPath(root.path)
            val player = koin.get<PlayerViewModel>()
            ApiBaseUrl.value = server.url + "/api/v1"

            player.loadBookFromDirectory(bookDir.path)
            withTimeout(20_000) { while (koin.get<AudioPlayer>().playbackInfo.value.book == null) delay(100) }
            player.seekTo(5_000)
            player.createBookmark(note = "the bridge")

            val bothPushed = { posted.any { it.startsWith("/api/v1/sync/positions") } && posted.any { it.startsWith("/api/v1/sync/bookmarks") && "the bridge" in it } }
            withTimeoutOrNull(20_000) { while (!bothPushed()) delay(100) }
            assertTrue(bothPushed(), "$posted")
        }
    }
}
