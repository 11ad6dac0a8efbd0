/*
 * Runs the whole app container against a LocalServer that answers the two sync routes, and checks
 * that positions and bookmarks travel both ways. Each test lets startOnlineApp bring the container
 * online, then points ApiBaseUrl at the server, and only then drives the player or the
 * PositionSyncManager. Afterwards it checks either what the server received or what the manager
 * emitted. The server's replies are fixed JSON strings. Requests are logged into
 * CopyOnWriteArrayLists because the server's handler thread appends to them while the test thread
 * polls.
 */
package com.draroren.librarian.backends

import com.draroren.librarian.desktop.writeWav
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.PositionSyncManager
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.util.ApiBaseUrl
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.stopKoin

/** Positions and bookmarks go both ways between the player and the server's `/sync/positions` and `/sync/bookmarks`. */
class PositionSyncTest {
    /**
     * startOnlineApp calls startKoin, and Koin allows only one global container at a time, so
     * stopping it after each test lets the next test start its own.
     */
    @AfterTest
    fun tearDown() = stopKoin()

    @Test
    fun aSeekAndABookmarkInThePlayerArePushedToTheServer() = runBlocking {
        // startOnlineApp makes this temporary folder user.home, so each run gets its own content
        // folder and app files.
        val home = Files.createTempDirectory("position-sync-home").toFile()
        val root = File(home, "Audiobooks")
        val bookDir = File(root, "Test Author/Short Book").apply { mkdirs() }
        // A 20-second WAV gives the player a real track, so the seek to 5 000 ms below lands
        // inside it.
        writeWav(File(bookDir, "01.wav"), durationMs = 20_000)
        val posted = CopyOnWriteArrayList<String>()
        // Both routes share this handler. It logs the path followed by the body, so the check can
        // tell the two pushes apart and find the bookmark note. It answers 200 with only a server
        // timestamp.
        val reply = { ex: HttpExchange -> posted += ex.requestURI.path + " " + ex.bodyText(); 200 to """{"server_timestamp":"2026-01-01T00:00:00Z"}""" }
        LocalServer(mapOf("/api/v1/sync/positions" to reply, "/api/v1/sync/bookmarks" to reply)).use { server ->
            val koin = startOnlineApp(home)
            koin.get<SettingsManager>().updateContentPath(root.path)
            // The library knows the book before the player opens it, so the bookmark finds the book's row.
            koin.get<BookRepository>().syncLibrary().getOrThrow()
            val player = koin.get<PlayerViewModel>()
            // This is set after the container is up but before any player action, so the pushes
            // triggered below go to the local server.
            ApiBaseUrl.value = server.url + "/api/v1"

            player.loadBookFromDirectory(bookDir.path)
            // Polling playbackInfo until its book is set keeps the seek and the bookmark from
            // running before the audio player holds the book.
            withTimeout(20_000) { while (koin.get<AudioPlayer>().playbackInfo.value.book == null) delay(100) }
            player.seekTo(5_000)
            player.createBookmark(note = "the bridge")

            // A position push only has to reach its route. A bookmark push must reach its route
            // and also carry the note text in its body.
            val bothPushed = { posted.any { it.startsWith("/api/v1/sync/positions") } && posted.any { it.startsWith("/api/v1/sync/bookmarks") && "the bridge" in it } }
            // withTimeoutOrNull ends the wait quietly. The assertion below then fails with the
            // list of logged requests instead of a timeout exception.
            withTimeoutOrNull(20_000) { while (!bothPushed()) delay(100) }
            assertTrue(bothPushed(), "$posted")
        }
    }

    @Test
    fun theFirstSyncAfterTheStartPullsAnotherDevicesBookmark() = runBlocking {
        // The positions reply has no positions. The bookmarks reply carries one remote bookmark,
        // b-1, for book 7.
        val positions = """{"positions":[],"server_timestamp":"${java.time.Instant.now()}"}"""
        val bookmarks = """{"remote":[{"string_id":"b-1","book_id":7,"position_ms":9000,"created_at":"2026-01-01T00:00:00Z"}],"server_timestamp":"2026-01-01T00:00:00Z"}"""
        LocalServer(mapOf("/api/v1/sync/positions" to { _ -> 200 to positions }, "/api/v1/sync/bookmarks" to { _ -> 200 to bookmarks })).use { server ->
            val sync = startOnlineApp(Files.createTempDirectory("position-sync-home").toFile()).get<PositionSyncManager>()
            ApiBaseUrl.value = server.url + "/api/v1"
            // The collector starts UNDISPATCHED, so it is already waiting on remoteBookmarks when
            // start() runs. An emission made during start therefore reaches it.
            val pulled = async(start = CoroutineStart.UNDISPATCHED) { sync.remoteBookmarks.first() }

            sync.start()

            // If nothing is emitted within 10 s, the lambda yields null. The assertion then
            // reports null rather than throwing a timeout.
            assertEquals("b-1", withTimeoutOrNull(10_000) { pulled.await() }?.stringId)
        }
    }

    @Test
    fun theBookmarkPullOfAFullSyncAsksForChangesSinceThePreviousSync() = runBlocking {
        val asked = CopyOnWriteArrayList<String>()
        val positions = """{"positions":[],"server_timestamp":"2026-02-02T00:00:00Z"}"""
        val bookmarks = """{"remote":[],"server_timestamp":"2026-02-02T00:00:00Z"}"""
        val routes = mapOf(
            "/api/v1/sync/positions" to { _: HttpExchange -> 200 to positions },
            "/api/v1/sync/bookmarks" to { ex: HttpExchange -> asked += ex.requestURI.query.orEmpty(); 200 to bookmarks },
        )
        LocalServer(routes).use { server ->
            val koin = startOnlineApp(Files.createTempDirectory("position-sync-home").toFile())
            val sync = koin.get<PositionSyncManager>()
            // This stored timestamp is what the bookmark pull must send as since. The positions
            // reply below hands back a newer server_timestamp.
            koin.get<SettingsManager>().updateLastSyncTimestamp("2026-01-01T00:00:00Z")
            ApiBaseUrl.value = server.url + "/api/v1"

            // The full sync pulls positions first. The check is that this newer reply does not
            // replace the stored timestamp before the bookmark request is built, so the request
            // still asks with the stored value.
            sync.performFullSync()

            // Another device's bookmark from January must still be asked for after the position pull.
            assertEquals(listOf("since=2026-01-01T00:00:00Z"), asked.toList())
        }
    }
}
