/*
 * Builds an EventSyncManager by hand from an in-memory SQLDelight database, desktop settings under
 * a temporary home, the app's network monitor and a LocalServer. The server records each body
 * POSTed to /api/v1/sync/events and answers with success and a received count taken from the body.
 * The test queues two events, flushes, and checks that one POST carried both ids and that both
 * rows are now SYNCED.
 */
package com.draroren.librarian.backends

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.EventRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.metadata.DesktopFileOperations
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProviderImpl
import com.draroren.librarian.util.NetworkStatus
import com.draroren.librarian.util.NetworkStatusManagerImpl
import com.draroren.librarian.util.SyncApiTarget
import com.sun.net.httpserver.HttpExchange
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Queued listening events are POSTed to `/sync/events` by the event sync and then marked synced. */
class EventSyncTest {
    /**
     * Used for the HTTP client and for parsing the recorded bodies. ignoreUnknownKeys lets it read
     * JSON that has fields the target classes do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The book repository is handed on but not reached on the push path. */
    private val unusedBooks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BookRepository::class.java)) { _, method, _ ->
        error("unexpected BookRepository.${method.name}")
    } as BookRepository

    @Test
    fun queuedEventsArePostedAndMarkedSynced() = runBlocking {
        val home = Files.createTempDirectory("event-sync-home").toFile()
        // Set before DesktopSettingsManagerImpl is built, so anything it reads from user.home is
        // under the temporary directory.
        System.setProperty("user.home", home.path)
        // Each IN_MEMORY driver has its own empty database. The schema must exist before the
        // repository runs queries.
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { LibrarianDatabase.Schema.create(it) }
        val events = EventRepositoryImpl(LibrarianDatabase(driver))
        val settings = DesktopSettingsManagerImpl()
        // The app's own connectivity check, started as main() starts it, against this machine.
        System.setProperty("librarian.connectivityHost", "127.0.0.1")
        val network = NetworkStatusManagerImpl().apply { startMonitoring() }
        // Waits up to 10 s for CONNECTED, so the network status is already connected when the
        // manager flushes.
        withTimeout(10_000) { network.networkStatus.first { it == NetworkStatus.CONNECTED } }

        val posted = CopyOnWriteArrayList<String>()
        LocalServer(
            mapOf(
                "/api/v1/sync/events" to { ex: HttpExchange ->
                    val body = ex.bodyText().also { posted += it }
                    // If the body has no "events" key, !! throws inside the handler. Two events
                    // posted give "received":2.
                    val count = json.parseToJsonElement(body).jsonObject["events"]!!.jsonArray.size
                    200 to """{"success":true,"received":$count,"remoteEvents":[],"serverTimestamp":1700000000000}"""
                },
            )
        ).use { server ->
            ApiBaseUrl.value = server.url + "/api/v1"
            SyncApiTarget.baseUrl = null
            val httpClient = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }
            val manager = EventSyncManager(
                eventRepository = events,
                eventJsonManager = EventJsonManager(events, json, DesktopFileOperations(settings), unusedBooks),
                bookApi = BookApi(httpClient),
                deviceIdProvider = DeviceIdProviderImpl(),
                settingsManager = settings,
                networkStatusManager = network,
                bookRepository = unusedBooks,
            )

            manager.queueSeek(bookId = 7, fromPositionMs = 1_000, toPositionMs = 61_000)
            manager.queueSpeedChange(bookId = 7, positionMs = 61_000, playbackSpeed = 1.5f)
            // Both queue calls store pending rows, so two are expected before the flush.
            val queued = events.getPendingSyncEvents()
            assertEquals(2, queued.size)

            manager.lifecycleFlush()

            // single() also asserts that the flush made exactly one POST, with both events in it.
            val sent = posted.single().let { json.parseToJsonElement(it).jsonObject["events"]!!.jsonArray }
            // Compared as sets, so the order in which events were sent does not matter.
            assertEquals(queued.map { it.id }.toSet(), sent.map { it.jsonObject["id"]!!.jsonPrimitive.content }.toSet())
            assertTrue(events.getPendingSyncEvents().isEmpty())
            queued.forEach { assertEquals(SyncStatus.SYNCED, events.getEventById(it.id)?.syncStatus) }
        }
    }
}
