/*
 * Tests the app's screens and view models in two ways. The first half builds view models by hand
 * from fixed parts: a JDK HttpServer on a loopback port with routes registered through serve,
 * Proxy stubs whose named methods return set values, an in-memory event database, and an
 * EventSyncManager held offline. Compose UI tests then click through the screens and wait for text
 * to appear. The second half starts the full Koin container with signedIn against an external
 * StandIn server script and runs discovery, community, messaging and import flows end to end. The
 * test framework builds a new instance for each test, so every test gets its own home folder,
 * server and database.
 */
package com.draroren.librarian.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.rememberNavController
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.remote.MessageBox
import com.draroren.librarian.data.remote.dto.AdminCreateUserRequest
import com.draroren.librarian.data.repository.AdminRepository
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.data.remote.dto.CreatePlaylistRequest
import com.draroren.librarian.ui.screens.browse.DriveLibraryViewModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.stubs.StandIn
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.domain.auth.UserGroup
import com.draroren.librarian.ui.screens.browse.BrowseScreen
import com.draroren.librarian.ui.screens.browse.BrowseViewModel
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailScreen
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseViewModel
import com.draroren.librarian.ui.screens.browse.series.SeriesListScreen
import com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel
import com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.ui.screens.community.RecommendationsScreen
import com.draroren.librarian.ui.screens.messages.MessagesRoute
import com.draroren.librarian.util.ApiException
import kotlinx.coroutines.delay
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import kotlin.test.assertFailsWith
import com.draroren.librarian.data.remote.dto.DailyListeningDto
import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.data.repository.DailyStatsRepositoryImpl
import com.draroren.librarian.data.repository.EventRepositoryImpl
import com.draroren.librarian.data.repository.PlaylistNoteRepository
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.audio.events.EventSyncPlaybackEventSink
import com.draroren.librarian.domain.audio.events.PlaybackEventRecorder
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.metadata.DesktopFileOperations
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.DailyStatsAggregatorImpl
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.screens.goals.GoalsScreen
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.playlists.PlaylistsScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel
import com.draroren.librarian.ui.screens.search.SearchScreen
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsScreen
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import com.draroren.librarian.ui.util.DesktopStringResources
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProviderImpl
import com.draroren.librarian.util.NetworkStatus
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.ui.screens.timeline.TimelineDayFilter
import com.draroren.librarian.ui.screens.timeline.TimelineViewModel
import com.draroren.librarian.util.SyncApiTarget
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Statistics, goals and playlists screens, each with the app's own view model behind it; the discovery and
 * community screens on the app's own container, signed in to the DraroRen stand-in.
 */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    /**
     * Unknown keys are ignored, so server replies with extra fields still parse. The same instance
     * parses request bodies inside the serve handlers.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * user.home is set while the instance is being built. This field is declared before settings
     * and the lazy database parts, so all of them see the temporary home.
     */
    private val home = Files.createTempDirectory("browse-home").toFile().also { System.setProperty("user.home", it.path) }
    private val settings = DesktopSettingsManagerImpl()
    /**
     * Port 0 picks a free port. The server starts with no routes, and tests add them through
     * serve; a path nobody registered gets a 404 from the JDK server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start() }
    private val bookApi = BookApi(HttpClient(CIO) { install(ContentNegotiation) { json(json) } })

    init {
        // The base URL has no API prefix, so the paths given to serve, such as /goals/listening,
        // are the full request paths the view models use.
        ApiBaseUrl.value = "http://127.0.0.1:${server.address.port}"
        SyncApiTarget.baseUrl = null
    }

    @AfterTest
    fun stop() {
        // The container stops first, then the Google base URL set by the Drive test is cleared,
        // then the local server stops, so the next test starts from a clean slate.
        stopKoin()
        System.clearProperty("librarian.googleBaseUrl")
        server.stop(0)
        // The app's own background writers (a message refresh, say) outlive the container, so the folder goes when the JVM does.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    /** Answers [path] with what [reply] returns for the request method and body. */
    private fun serve(path: String, reply: (method: String, body: String) -> String) {
        // Every request to the path gets status 200 with JSON. The reply lambda sees only the
        // method and the body text, so error statuses have to come from paths that were never
        // served.
        server.createContext(path) { ex ->
            val bytes = reply(ex.requestMethod, ex.requestBody.readBytes().decodeToString()).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    /** A view model's start-up loads write on the main thread and the test clicks from its own, so a test clicks once they are done. */
    private fun ComposeUiTest.waitForStartUpLoads(viewModel: ViewModel) =
        waitUntil(timeoutMillis = 10_000) { viewModel.viewModelScope.coroutineContext.job.children.none() }

    /**
     * An interface whose listed methods answer with fixed values; the screens under test call no others.
     * Methods returning Result carry a mangled JVM name ("name-hash") and hand back the unboxed value,
     * so the name before '-' is matched and a Result answer is unwrapped.
     */
    private inline fun <reified T> stub(vararg answers: Pair<String, Any>): T {
        // toMap keeps the last answer when a name is listed twice.
        val byName = answers.toMap()
        // Example: a JVM method named getAllBooks-<hash> is cut at '-' and matches the key
        // getAllBooks. A method without an answer throws an error naming it, which shows which
        // call a screen made unexpectedly.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            when (val answer = byName[method.name.substringBefore('-')]) {
                null -> error("unexpected ${T::class.simpleName}.${method.name}")
                is Result<*> -> answer.getOrThrow()
                else -> answer
            }
        } as T
    }

    /**
     * Looking texts up in the desktop string table keeps the clicks and assertions in step with
     * the resource wording.
     */
    private fun text(key: String) = DesktopStringResources.getString(key)

    @Composable
    private fun WithSettings(content: @Composable () -> Unit) {
        // The composables under test get only a SettingsManager from this small container, which
        // is the per-test settings instance.
        KoinApplication(application = { modules(module { single<SettingsManager> { settings } }) }) { content() }
    }

    /**
     * This manager reports DISCONNECTED and never changes, because starting and stopping
     * monitoring do nothing.
     */
    private val offline = object : NetworkStatusManager {
        override val networkStatus = MutableStateFlow(NetworkStatus.DISCONNECTED)
        override fun isConnected() = false
        override fun startMonitoring() = Unit
        override fun stopMonitoring() = Unit
    }

    // The app's event store on an in-memory database, and the sync manager the player queues into (offline).
    private val database by lazy { LibrarianDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { LibrarianDatabase.Schema.create(it) }) }
    /**
     * These are lazy, so only the tests that use them create them, and they share one database.
     */
    private val events by lazy { EventRepositoryImpl(database) }
    private val dailyStats by lazy { DailyStatsRepositoryImpl(database) }
    private val noBooks by lazy {
        // Answers only the calls that the statistics, timeline and history code make here, each
        // with an empty list. Three are wrapped in Result because those methods return Result.
        stub<com.draroren.librarian.domain.repository.BookRepository>(
            "getRecentListeningSessions" to Result.success(emptyList<Any>()),
            "getAllBooks" to Result.success(emptyList<Any>()),
            "getLocalBooks" to Result.success(emptyList<Any>()),
            "getFinishedBookStats" to emptyList<Any>(),
        )
    }
    /**
     * This manager is given the offline network manager, so queuing events here never depends on
     * reaching a server.
     */
    private val sync by lazy {
        EventSyncManager(
            eventRepository = events,
            eventJsonManager = EventJsonManager(events, json, DesktopFileOperations(settings), noBooks),
            bookApi = bookApi,
            deviceIdProvider = DeviceIdProviderImpl(),
            settingsManager = settings,
            networkStatusManager = offline,
            bookRepository = noBooks,
        )
    }

    /** A session as the player records it: [fromMin] to [toMin] minutes into book 3 at 1x. */
    private fun listen(fromMin: Long, toMin: Long) = runBlocking {
        // This is the session's length in milliseconds. For example, listen(30, 75) gives 45 ×
        // 60_000 = 2_700_000, used as both the raw and the adjusted duration.
        val minutes = (toMin - fromMin) * 60_000
        sync.queueSessionStart(bookId = 3, positionMs = fromMin * 60_000, playbackSpeed = 1f)
        // The short sleeps keep the start event, the end event and the next session's start on
        // different clock milliseconds.
        Thread.sleep(5)
        sync.queueSessionEnd(3, toMin * 60_000, minutes, minutes, 1f, 0)
        Thread.sleep(5)
    }

    @Test
    fun statisticsSumTheRecordedSessionsAndShowTheServersFigures() = runComposeUiTest {
        // Two sessions: 30 and 45 minutes of listening.
        listen(0, 30)
        // 30 minutes plus 45 minutes is 75, which the screen should show as "1h 15m".
        listen(30, 75)
        // The remote figures are an overview of 320 minutes, expected as "5h 20m", and one server
        // day with an hour of listening. They come only from the stub, while the local total comes
        // from the recorded events.
        val viewModel = StatisticsViewModel(
            remoteBookRepository = stub(
                "getStatisticsOverview" to StatisticsOverviewResponse(totalListeningTimeMs = 320 * 60_000L),
                "getDailyStats" to DailyStatsResponse(dailyStats = listOf(DailyListeningDto("2020-01-02", 3_600_000, 1, listOf(3)))),
            ),
            localBookRepository = noBooks,
            eventRepository = events,
            eventSyncManager = sync,
            dailyStatsAggregator = DailyStatsAggregatorImpl(events, dailyStats),
            dailyStatsRepository = dailyStats,
        )
        // The view model sums on a background thread; the screen then shows the total.
        runBlocking { withTimeout(10_000) { viewModel.uiState.first { it.readingStats != null } } }
        // The view model already holds its reading stats at this point, so the first composition
        // can show the total.
        setContent { WithSettings { StatisticsScreen(rememberNavController(), viewModel) } }
        // Compose assertions would fail before the text appears, so waitUntil polls for it.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1h 15m").fetchSemanticsNodes().isNotEmpty() }
        // The started book (known only from its sessions) is listed, then the server's overview and days.
        waitUntil(timeoutMillis = 10_000) { viewModel.dailyServerStats.value != null }
        // performScrollToNode fails if no node has the text, so scrolling to each value also
        // checks that it is on screen.
        for (shown in listOf("Book #3", "5h 20m", "2020-01-02")) {
            onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(shown))
        }

        // More listening, then a refresh: the total at the top follows.
        listen(75, 90)
        // The list is scrolled back to the top so the refresh button is in view before it is
        // clicked.
        onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
        onNodeWithContentDescription(text("book_browse_shared_refresh_cd")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1h 30m").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMinuteAtDoubleSpeedIsAMinuteInTheBookHistory() = runBlocking {
        // A hand-driven clock: the recorder reads now instead of the system time.
        var now = 1_000_000L
        // coroutineScope returns only when everything the recorder launched in this scope has
        // finished, so the history below reads every recorded event.
        coroutineScope {
            val recorder = PlaybackEventRecorder(EventSyncPlaybackEventSink(sync), this, nowMs = { now })
            // One minute of playback at 2x, as the player reports it every 5 s, then a pause.
            val playing = PlaybackInfo(book = Book(id = 3, title = "Clocks"), state = PlaybackState.PLAYING, playbackSpeed = 2f)
            // The loop sends 13 playing snapshots, 5 s apart on the clock. The book position moves
            // 10 s per step because playback runs at 2x, from 0 to 120_000 ms.
            for (second in 0..60 step 5) {
                recorder.recordSnapshot(playing.copy(totalBookPositionMs = second * 2_000L))
                now += 5_000
            }
            // After the loop the clock stands at 1_065_000. Stepping back 5 s puts the pause at
            // 1_060_000, which is exactly 60 s after the first snapshot.
            now -= 5_000
            recorder.recordSnapshot(playing.copy(state = PlaybackState.PAUSED, totalBookPositionMs = 120_000))
        }
        val history = BookListeningHistoryViewModel(dailyStats, DailyStatsAggregatorImpl(events, dailyStats))

        history.load(3)

        val days = withTimeout(10_000) { history.state.first { !it.isLoading }.days }
        // The day's total counts the 60 s of clock time, not the 120 s of book position covered at
        // double speed.
        assertEquals(listOf(60_000L), days.map { it.totalTimeMs })
    }

    @Test
    fun aPauseAfterAClosedSessionAddsNoListening() = runBlocking {
        // Two minutes listened and the session closed; four minutes later a pause with no duration (no session open).
        fun at(minute: Int, type: EventType, metadata: EventMetadata = EventMetadata.EMPTY) =
            ListeningEvent(ListeningEvent.generateId(), 3, type, 1_768_478_400_000 + minute * 60_000L, minute.coerceAtMost(2) * 60_000L, metadata, "desk", "UTC")
        events.insertEvents(listOf(
            at(0, EventType.SESSION_START),
            at(2, EventType.SESSION_END, EventMetadata(sessionDurationMs = 120_000, adjustedDurationMs = 120_000)),
            at(6, EventType.PLAY_PAUSE),
        ))
        val history = BookListeningHistoryViewModel(dailyStats, DailyStatsAggregatorImpl(events, dailyStats))

        history.load(3)

        val days = withTimeout(10_000) { history.state.first { !it.isLoading }.days }
        // Only the closed session's 120_000 ms counts. The later pause has no duration to add.
        assertEquals(listOf(120_000L), days.map { it.totalTimeMs })
    }

    @Test
    fun aTimelineFilterWithNoListeningShowsNoTotal() = runBlocking {
        // bars is read on each request, so changing it later changes what the next timeline
        // request receives. The summary total follows it: 60000 with one bar, 0 with none.
        var bars = """[{"period":"2026-01-15","listening_time_ms":60000,"sessions_count":1}]"""
        serve("/statistics/timeline") { _, _ ->
            """{"bars":$bars,"summary":{"total_listening_time_ms":${if (bars == "[]") 0 else 60000},"total_sessions":0,"from":"2026-01-01","to":"2026-01-30","group_by":"day"}}"""
        }
        val viewModel = TimelineViewModel(bookApi, events, noBooks)
        // The first load has to finish before the filter changes, so the empty reply below answers
        // the filtered request.
        withTimeout(10_000) { viewModel.uiState.first { it.summary != null } }

        bars = "[]"
        // The weekend filter sends a new request, which now gets no bars.
        viewModel.setDayFilter(TimelineDayFilter.WEEKEND)

        // With no bars, the summary must become null instead of showing a zero total.
        assertEquals(null, withTimeout(10_000) { viewModel.uiState.first { it.bars.isEmpty() } }.summary)
    }

    @Test
    fun anOfflineGoalChangeShowsTheOfflineBanner() = runComposeUiTest {
        serve("/goals/listening") { _, _ -> "{\"goals\":[]}" }
        serve("/playlists") { _, _ -> "{\"playlists\":[]}" }
        // With the offline manager, saving a goal cannot reach the server, which should bring up
        // the offline banner.
        val viewModel = GoalsViewModel(bookApi, stub("getGenres" to emptyList<Any>()), networkStatusManager = offline)
        setContent { WithSettings { GoalsScreen(viewModel, onNavigateBack = {}, onGoalClick = {}) } }
        // Clicking only after the start-up loads keeps their writes on the main thread from racing
        // the test's clicks.
        waitForStartUpLoads(viewModel)

        onNodeWithContentDescription(text("goals_create_cd")).performClick()
        onNodeWithText(text("goals_save_action")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text("goals_offline_banner")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aGoalIsCreatedAndEditedBesideThePastGoals() = runComposeUiTest {
        var goals = "[]"
        serve("/goals/listening") { method, body ->
            if (method == "POST" || method == "PUT") {
                // The target is cut out of the request body by text. For example, a body
                // containing "target_minutes":60 yields "60". Both creating and editing then list
                // that single goal.
                val target = json.parseToJsonElement(body).toString().substringAfter("\"target_minutes\":").takeWhile(Char::isDigit)
                val goal = """{"id":1,"period_type":"week","metric":"total_hours","target_minutes":$target}"""
                goals = "[$goal]"
                """{"goal":$goal}"""
            } else """{"goals":$goals}"""
        }
        // One inactive monthly goal in the history, so the past-goals section has something to
        // show.
        serve("/goals/listening/history") { _, _ ->
            """{"goals":[{"id":2,"period_type":"month","metric":"total_hours","target_minutes":120,"is_active":false}]}"""
        }
        serve("/status/goals") { _, _ -> "[]" }
        serve("/playlists") { _, _ -> """{"playlists":[]}""" }
        // Half an hour listened just now.
        val now = PlatformTime.currentTimeMillis()
        // A session of 1_800_000 ms, which is 30 minutes, that ended now and so falls inside the
        // current week's goal.
        val listened = ListeningSession(1, 9, now - 1_000, now, 1f, 1_800_000, 1_800_000)
        val viewModel = GoalsViewModel(
            bookApi = bookApi,
            bookRepository = stub("getGenres" to emptyList<Any>()),
            localBookRepository = stub(
                "getRecentListeningSessions" to Result.success(listOf(listened)),
                "getAllBooks" to Result.success(emptyList<Any>()),
            ),
        )
        setContent { WithSettings { GoalsScreen(viewModel, onNavigateBack = {}, onGoalClick = {}) } }
        waitForStartUpLoads(viewModel)

        onNodeWithContentDescription(text("goals_create_cd")).performClick()
        onNodeWithText(text("goals_save_action")).performClick()
        // The new goal's default target is 60 minutes, so 30 minutes listened reads as 50%.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("30 / 60 min (50%)").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text("goals_section_history")).assertExists()

        onNodeWithContentDescription(text("goals_edit_cd")).performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("90")
        onNodeWithText(text("goals_save_action")).performClick()
        // With the target changed to 90, the same 30 minutes is 33%.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("30 / 90 min (33%)").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun createdPlaylistIsListed() = runComposeUiTest {
        val names = mutableListOf<String>()
        // A POST appends the name and returns it with the new list size as its id. A GET lists
        // every name with ids counted from 1, so the reload after creating shows the new playlist.
        serve("/playlists") { method, body ->
            if (method == "POST") {
                names += json.parseToJsonElement(body).toString().substringAfter("\"name\":\"").substringBefore('"')
                """{"playlist":{"id":${names.size},"name":"${names.last()}"}}"""
            } else names.mapIndexed { i, n -> """{"id":${i + 1},"name":"$n"}""" }.joinToString(",", """{"playlists":[""", "]}")
        }
        // The stubs have no answers, so any call the playlists screen made on them would throw an
        // error.
        val viewModel = PlaylistsViewModel(bookApi, stub(), stub<PlaylistNoteRepository>())
        setContent { WithSettings { PlaylistsScreen(viewModel, onBack = {}, onPlaylistClick = {}) } }
        waitForStartUpLoads(viewModel)

        onNodeWithContentDescription(text("playlists_create_cd")).performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Road trip")
        onNodeWithText(text("playlists_create")).performClick()
        // The dialog closes once the server has it, and the reloaded list shows it.
        waitUntil(timeoutMillis = 10_000) {
            // No text field left means the create dialog has closed, and the name must also be in
            // the list.
            onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() &&
                onAllNodesWithText("Road trip").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aPlaylistListTheServerRefusesSaysSo() = runComposeUiTest {
        // Nothing serves /playlists, so the server answers 404.
        val viewModel = PlaylistsViewModel(bookApi, stub(), stub<PlaylistNoteRepository>())
        setContent { WithSettings { PlaylistsScreen(viewModel, onBack = {}, onPlaylistClick = {}) } }

        waitUntil(timeoutMillis = 10_000) {
            val error = viewModel.uiState.value.error
            // The error message in the UI state must also be shown on the screen.
            error != null && onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * The sample folder under the temporary home, passed to the StandIn scripts.
     */
    private val samples = java.io.File(home, "samples").path

    /** The app's container, signed in as demo on [standIn]; a second person, Ria Holm, can be added to write to. */
    private fun signedIn(standIn: StandIn, withRia: Boolean = false): Koin {
        // The full container, which reads ApiBaseUrl when requests are made. The URL is pointed at
        // the StandIn once the view model exists, and before sign-in.
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        val auth = koin.get<AuthViewModel>()
        ApiBaseUrl.value = standIn.url + "/api/v1"
        runBlocking {
            withTimeout(20_000) {
                // Signing in while the auth view model is still initialising could be overwritten
                // by its start-up, so the code waits for that to end first.
                while (auth.state.value.isInitializing) delay(20)
                auth.signInWithEmailPassword("demo@example.com", "demo")
                while (!auth.state.value.isAuthenticated) delay(20)
            }
            // An admin call creates a second user, so the recommendation and message tests have
            // someone to pick.
            if (withRia) koin.get<AdminRepository>().createUser(AdminCreateUserRequest("Ria Holm", "ria@example.com", "ria"))
        }
        return koin
    }

    @Test
    fun aBookAddedFromAudiobookshelfIsDownloadedIntoTheLibraryAndStaysMarked(): Unit = runBlocking {
        StandIn("audiobookshelf_server.py", "--samples", samples).use { abs ->
            val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
            koin.get<SettingsManager>().updateContentPath(java.io.File(home, "Audiobooks").path)
            // The API token is read from the script's printed output, which the Regex picks out.
            val config = AudiobookshelfConfig(serverUrl = abs.url, apiToken = abs.printed(Regex("API token for demo: (\\w+)")), libraryId = "lib_audiobooks")
            val backendId = koin.get<BackendManager>().connect(config).getOrThrow().id
            // Each call builds a new view model and starts loading. A second call therefore checks
            // state that outlives the first page.
            fun browse() = ThirdPartyBrowseViewModel(backendId, koin.get(), koin.get(), koin.get(), koin.get()).apply { loadBooks() }
            val page = browse()
            // single fails if the title is missing or appears twice.
            val harbour = withTimeout(20_000) { page.books.first { it.isNotEmpty() } }.single { it.title == "The Quiet Harbour" }

            page.addToLibrary(harbour)

            val library = koin.get<com.draroren.librarian.domain.repository.BookRepository>().observeLibraryBooks("", "TITLE", "ASC", "", 50, 0)
            // The download is done once the library listing includes the book.
            withTimeout(30_000) { library.first { shown -> shown.books.any { it.title == "The Quiet Harbour" } } }
            // Back on the page later, the book is still marked as added.
            withTimeout(20_000) { browse().addedBooks.first { harbour.id in it } }
        }
    }

    @Test
    fun aDriveFolderImportsAsOneDownloadedBook(): Unit = runBlocking {
        StandIn("gdrive_server.py", "--root", java.io.File(home, "drive").path).use { drive ->
            System.setProperty("librarian.googleBaseUrl", drive.url)
            val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
            koin.get<SettingsManager>().updateContentPath(java.io.File(home, "Audiobooks").path)
            // The token and the book folder's id both come from the script's printed output.
            val config = GoogleDriveConfig(accessToken = drive.printed(Regex("access token (\\w+)")), bookFolderDriveId = drive.printed(Regex("folder id of 'Audiobooks': (\\S+)")))
            val page = DriveLibraryViewModel(koin.get<BackendManager>().connect(config).getOrThrow().id, koin.get(), koin.get(), koin.get()).apply { loadFolder() }
            // Waits until the current folder's items include the name, then returns that item as a
            // Folder. The cast fails if the item is a file.
            suspend fun folder(name: String) = withTimeout(20_000) { page.items.first { items -> items.any { it.name == name } } }.single { it.name == name } as DriveItem.Folder
            page.enterFolder(folder("Ada Marlow"))

            page.addToLibrary(folder("Storm over the Harbour"))

            // One book with both parts of the folder, downloaded into the library.
            val library = koin.get<com.draroren.librarian.domain.repository.BookRepository>().observeLibraryBooks("", "TITLE", "ASC", "", 50, 0)
            val shown = withTimeout(30_000) { library.first { shown -> shown.books.isNotEmpty() } }.books
            assertEquals(listOf("Storm over the Harbour"), shown.map { it.title })
            // The folder's two parts land as two WAV files under the content folder, but the
            // library shows one book.
            assertEquals(2, java.io.File(home, "Audiobooks").walk().count { it.name.endsWith(".wav") })
        }
    }

    @Test
    fun aBookMarkedReadInAPlaylistStaysRead(): Unit = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val koin = signedIn(standIn)
            val api = koin.get<BookApi>()
            // The playlist is created and the book added through the API, so only the read mark
            // goes through the view model.
            val id = api.createPlaylist(CreatePlaylistRequest("Road trip")).getOrThrow().playlist.id
            api.addBookToPlaylist(id, AddBookToPlaylistRequest(1)).getOrThrow()
            val playlist = koin.get<PlaylistsViewModel>().apply { loadPlaylistDetail(id) }
            val item = withTimeout(10_000) { playlist.detailState.first { it.items.isNotEmpty() } }.items.single()

            playlist.toggleItemRead(item)

            // The server keeps the mark, so the playlist read again shows the book read.
            withTimeout(10_000) { while (!api.getPlaylist(id).getOrThrow().items.single().isRead) delay(100) }
        }
    }

    @Test
    fun otherLibrariesNameTheirService() = runComposeUiTest {
        // Port 1 is never contacted. The section only has to label the source, and it must name
        // the service, not the display name.
        val source = com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = "http://127.0.0.1:1", apiToken = "", displayName = "Shelf at home"), HttpClient(CIO))
        setContent { com.draroren.librarian.ui.screens.browse.ThirdPartyLibrariesSection(listOf(source)) {} }

        onNodeWithText(text("backend_abs_name")).assertExists()
    }

    /**
     * True once the dashboard's discovery shelves include the given key.
     */
    private fun BrowseViewModel.showsShelf(key: String) = uiState.value.discoveryShelves.any { it.shelfKey == key }

    @Test
    fun theSeriesListShowsTheCatalogsSeriesWhenItOpens() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val koin = signedIn(standIn)
            // In the window the list's first layout comes while the view model's first load still waits its
            // turn on the Swing thread; here that turn is held until the screen is up.
            javax.swing.SwingUtilities.invokeAndWait {
                // The view model is created on the Swing thread. The task queued right after it
                // keeps that thread busy for a second, so its first load runs after setContent.
                koin.get<SeriesListViewModel>()
                javax.swing.SwingUtilities.invokeLater { Thread.sleep(1_000) }
            }
            setContent { SeriesListScreen(rememberNavController()) }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Harbour Tales").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aDismissedShelfLeavesTheDashboardAtOnce() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val browse = signedIn(standIn).get<BrowseViewModel>()
            // The shelf must be on the dashboard before the detail screen opens, or its
            // disappearance would prove nothing.
            waitUntil(timeoutMillis = 20_000) { browse.showsShelf("genre_mystery") }
            setContent { DiscoveryShelfDetailScreen(rememberNavController(), "genre_mystery", "Mystery") }

            // The shelf's title opens its sheet.
            onAllNodesWithText("Mystery").onFirst().performClick()
            onNodeWithText("Don't recommend from this shelf").performClick()
            // The shelf has to leave the dashboard's state without a reload.
            waitUntil(timeoutMillis = 10_000) { !browse.showsShelf("genre_mystery") }
        }
    }

    @Test
    fun aCatalogSearchWithoutHitsSaysSo() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            signedIn(standIn)
            // The query matches no book, so the empty-result text must appear.
            setContent { SearchScreen(rememberNavController(), query = "zzqx") }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("No books found.").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun theDashboardsRefreshBringsADismissedShelfBack() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val browse = signedIn(standIn).get<BrowseViewModel>()
            waitUntil(timeoutMillis = 20_000) { browse.showsShelf("genre_mystery") }
            // The shelf is dismissed through the view model, then confirmed gone before the
            // refresh is clicked.
            browse.dismissDiscoveryShelf("genre_mystery")
            waitUntil(timeoutMillis = 10_000) { !browse.showsShelf("genre_mystery") }
            setContent { BrowseScreen(rememberNavController()) }

            onNodeWithContentDescription(text("book_browse_shared_refresh_cd")).performClick()
            // The refresh must bring the dismissed shelf back.
            waitUntil(timeoutMillis = 10_000) { browse.showsShelf("genre_mystery") }
        }
    }

    @Test
    fun aLongPressedDashboardBookOpensItsActionSheet() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            signedIn(standIn)
            setContent { BrowseScreen(rememberNavController()) }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("The Quiet Harbour").fetchSemanticsNodes().isNotEmpty() }

            // A long press, not a click, is what should open the book's action sheet.
            onAllNodesWithText("The Quiet Harbour").onFirst().performTouchInput { longClick() }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text("book_details_recommend")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun anExpiredSessionOnTheBrowseTabAsksToSignInAgain() = runComposeUiTest {
        // The server restarts and no longer knows the session.
        val koin = StandIn("draroren_server.py", "--samples", samples).use { signedIn(it) }
        StandIn("draroren_server.py", "--samples", samples).use { restarted ->
            ApiBaseUrl.value = restarted.url + "/api/v1"
            setContent { BrowseScreen(rememberNavController()) }
            // The refresh makes requests with the old session to the new server, which should
            // bring up the sign-in-again message.
            koin.get<BrowseViewModel>().refreshData()
            waitUntil(timeoutMillis = 20_000) {
                onAllNodesWithText(text("error_sign_in_required_message")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun blockingAnAuthorFromABooksSheetHidesTheirOtherBooks() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val browse = signedIn(standIn).get<BrowseViewModel>()
            fun adaMarlows() = browse.uiState.value.recentBooks.filter { it.author == "Ada Marlow" }
            // The author has two books in recent books. Blocking the author must take away both,
            // not only the one whose sheet was used.
            waitUntil(timeoutMillis = 20_000) { adaMarlows().size == 2 }
            val storm = adaMarlows().first()
            // onBlocked is wired to the view model's removal, so the sheet's block action updates
            // the browse state.
            setContent { BookActionSheet(storm, isRead = false, onDismiss = {}, onToggleRead = {}, onBlocked = browse::removeBlockedBook) }

            onNodeWithText("Block author: Ada Marlow").performClick()
            waitUntil(timeoutMillis = 10_000) { adaMarlows().isEmpty() }
        }
    }

    @Test
    fun aBookIsRecommendedToAPersonFromItsActionSheet() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            signedIn(standIn, withRia = true)
            // Dismissing the sheet sets closed, which swaps the sheet for the recommendations
            // screen in the same content.
            var closed by mutableStateOf(false)
            setContent {
                if (!closed) {
                    BookActionSheet(Book(id = 1, apiId = 1, title = "The Quiet Harbour"), isRead = false, onDismiss = { closed = true }, onToggleRead = {})
                } else {
                    RecommendationsScreen(onBack = {}, onBookClick = {})
                }
            }

            onNodeWithText(text("book_details_recommend")).performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Ria Holm").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Ria Holm").performClick()
            onNodeWithText(text("send")).performClick()
            // Sent, the dialog says to how many people it went; closing that closes the sheet, and the
            // Sent tab lists the book with the person it went to.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text("community_sent_to_count").format(1)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(text("ok")).performClick()
            waitUntil(timeoutMillis = 10_000) { closed }
            onNodeWithText(text("recommendations_sent")).performClick()
            waitUntil(timeoutMillis = 10_000) {
                onAllNodesWithText("The Quiet Harbour").fetchSemanticsNodes().isNotEmpty() &&
                    onAllNodesWithText("Ria Holm").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun aGroupChosenInTheTagDialogKeepsItsTagsWhenSavedUntouched() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val api = signedIn(standIn).get<BookApi>()
            // The server gives group 1 the tag bedtime, while the book in the dialog holds its own
            // tag, mine.
            runBlocking { api.updateBookTags(1, "The Quiet Harbour", null, "group", 1, listOf("bedtime")).getOrThrow() }
            var saved: List<String>? = null
            setContent {
                ScopedBookTagDialog(Book(id = 1, apiId = 1, title = "The Quiet Harbour", userTags = listOf("mine")), onDismiss = {},
                    onSave = { _, _, tags -> saved = tags }, isAdmin = true, lockedGroups = listOf(UserGroup(1, "Family")))
            }

            onNodeWithText("Family").performClick()
            // Save becomes enabled once the chosen group's tags have loaded. Clicking earlier
            // could save the book's own tags.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text("save")) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(text("save")).performClick()
            // Saving without edits must hand back the group's tags, not the book's own.
            assertEquals(listOf("bedtime"), saved)
        }
    }

    @Test
    fun aMessageIsComposedOnTheMessagesScreen() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val koin = signedIn(standIn, withRia = true)
            setContent { MessagesRoute(onBack = {}, onOpenHistory = {}) }

            // The compose button appears only after the screen's first load.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription(text("messages_compose_cd")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription(text("messages_compose_cd")).performClick()
            onNodeWithText(text("compose_message_to_label")).performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ria Holm").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Ria Holm").performClick()
            onNodeWithText(text("compose_message_body_label")).performTextInput("See you at the book club")
            onNodeWithContentDescription(text("compose_message_send")).performClick()
            waitUntil(timeoutMillis = 10_000) {
                // Success is checked on the server's sent box, not on the screen.
                runBlocking { koin.get<MessageApi>().getHistory(MessageBox.SENT).getOrThrow() }.data.isNotEmpty()
            }
        }
    }

    @Test
    fun clearingTheSearchOnAnAuthorsPageShowsAllTheirBooksAgain() = runBlocking {
        val books = BooksResponse(books = listOf(BookDto(1, "Storm over the Harbour"), BookDto(2, "The Quiet Harbour")))
        // The stub returns both books for any author, without a server.
        val viewModel = SeriesByAuthorViewModel(stub("getBooksByAuthor" to books), settings, FavoritesEventBus())
        viewModel.initialize(authorId = 1, authorName = "Ada Marlow")
        withTimeout(10_000) { viewModel.uiState.first { it.standaloneBooks.size == 2 } }

        viewModel.updateSearchQuery("storm")
        // Setting the query and then clearing it must bring back the full list, not the filtered
        // one.
        viewModel.updateSearchQuery("")

        assertEquals(listOf("Storm over the Harbour", "The Quiet Harbour"), viewModel.uiState.value.standaloneBooks.map { it.title })
    }

    @Test
    fun aTagFilterOnAnAuthorsPageNarrowsTheirBooks(): Unit = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val viewModel = signedIn(standIn).get<SeriesByAuthorViewModel>()
            viewModel.initialize(authorId = 1, authorName = "Ada Marlow")
            // Waits for the author's series to load before the filter is applied.
            withTimeout(20_000) { viewModel.uiState.first { state -> state.series.map { it.name } == listOf("Harbour Tales") } }

            // Cycling a tag option onto "history" requires that tag on every book shown.
            viewModel.cycleFilter(BrowseFilterOption("tag:history", "history"))

            // Both of Ada Marlow's books are Mystery, so requiring History leaves her none.
            withTimeout(10_000) { viewModel.uiState.first { it.series.isEmpty() && it.standaloneBooks.isEmpty() } }
        }
    }

    @Test
    fun aRefusedFavouriteFails() {
        StandIn("draroren_server.py", "--samples", samples).use { standIn ->
            val repository = signedIn(standIn).get<com.draroren.librarian.data.repository.BookRepository>()
            // Neither series 99 nor author 99 exists: the server answers 404, and the star must not stay filled.
            runBlocking {
                // Both calls must throw ApiException for the server's 404, not succeed quietly.
                assertFailsWith<ApiException> { repository.toggleSeriesFavorite(99, true) }
                assertFailsWith<ApiException> { repository.toggleAuthorFavorite(99, true) }
            }
        }
    }
}
