/*
 * Runs the app's own clients, view models and screens against local Python servers started from
 * stubs/, one job per test. StandIn launches a script on port 0, polls its log file for the
 * printed port and other values, and stops the process on close. Every test wraps one in use, so
 * the process ends even when an assertion fails. Most tests first sign in as the demo admin:
 * signIn builds an AuthViewModel and an authenticated client by hand, while signedInApp starts the
 * full Koin container on the temporary home. Tests change user.home, the Google base URL property
 * and the Koin container, and cleanUp undoes these after each test.
 */
package com.draroren.librarian.stubs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.draroren.librarian.data.remote.ContributionApi
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.matching.BookMatchService
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.screens.contributions.PendingContributionsScreen
import com.draroren.librarian.ui.screens.library.components.dialogs.EnhancedMatchDialog
import com.draroren.librarian.ui.screens.library.matching.BookMatchUiState
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.data.remote.AuthInterceptor
import com.draroren.librarian.data.remote.BadgeApi
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AdminRepositoryImpl
import com.draroren.librarian.data.repository.AuthRepositoryImpl
import com.draroren.librarian.data.repository.BadgeRepositoryImpl
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.admin.AdminEvent
import com.draroren.librarian.domain.admin.AdminViewModel
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.DesktopGoogleAuthClient
import com.draroren.librarian.domain.auth.DesktopTokenManagerImpl
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.ui.screens.badges.BadgeScreen
import com.draroren.librarian.ui.screens.badges.BadgeViewModel
import com.draroren.librarian.ui.util.DesktopNotificationService
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.createHttpEngine
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.TimeUnit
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
import kotlinx.serialization.json.JsonObject
import org.koin.compose.KoinApplication
import org.koin.dsl.module

/** Starts `python3 stubs/<script> --port 0 <args>` and reads what it prints (its port, tokens, ids). */
internal class StandIn(private val script: String, vararg args: String) : AutoCloseable {
    /**
     * The process's combined stdout and stderr go to this file, which printed rereads from the
     * start on every poll; deleteOnExit removes it when the JVM ends.
     */
    private val log = File.createTempFile("stand-in", ".log").apply { deleteOnExit() }
    /**
     * Port 0 lets the script pick a free port. The chosen port is read back in url below, so the
     * constructor blocks until the server reports it is listening, or fails.
     */
    private val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args)
        .redirectErrorStream(true).redirectOutput(log).start()
    val url = "http://127.0.0.1:" + printed(Regex("listening on http://127\\.0\\.0\\.1:(\\d+)"))

    /** The first group of the first printed line that [pattern] finds, waiting up to 20 s for it. */
    fun printed(pattern: Regex): String {
        // The deadline is 20 000 ms on the wall clock, with a 50 ms sleep per pass, so the log is
        // read at most about 400 times.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Searches the whole log so far, so a value printed before this call is still found.
            // groupValues[1] means every pattern passed here needs one capturing group.
            pattern.find(log.readText())?.let { return it.groupValues[1] }
            // A script that has exited fails at once with its log instead of waiting out the
            // deadline. The search runs first, so output printed just before exiting is still
            // matched.
            check(process.isAlive) { "$script stopped: ${log.readText()}" }
            Thread.sleep(50)
        }
        // Stops the running script before throwing, since a failure inside the constructor leaves
        // no object for use to close.
        close()
        error("$script printed no $pattern: ${log.readText()}")
    }

    /**
     * Asks the process to end, and forces it if it has not exited within 5 s. Called by use at the
     * end of each test and by printed on timeout.
     */
    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

/** One job of the program's own code each, through the stand-in servers in stubs/. */
@OptIn(ExperimentalTestApi::class)
class StandInJobsTest {
    /**
     * A fresh temporary folder, used as user.home, content folder and drive root by the tests
     * below.
     */
    private val home = Files.createTempDirectory("stand-in-test").toFile()
    /**
     * Passed to the server scripts as --samples. The integrity test later copies book files out of
     * it, so they must be there by then.
     */
    private val samples = File(home, "samples").path
    /**
     * Kept so cleanUp can restore user.home after tests point it at home.
     */
    private val realHome = System.getProperty("user.home")
    /**
     * The titles the sample-based tests expect both servers to list. They are compared as sets, so
     * order and duplicates don't matter.
     */
    private val sampleTitles = setOf("The Quiet Harbour", "Storm over the Harbour", "A Short History of Clocks", "Stars for Beginners")

    /** The app's default client: its engine and JSON (SharedModule). */
    private val httpClient = HttpClient(createHttpEngine()) { install(ContentNegotiation) { json(compactJson) } }

    /**
     * Runs after every test and restores the global state the tests change: the Koin container,
     * user.home and the Google base URL property.
     */
    @AfterTest
    fun cleanUp() {
        stopKoin()
        System.setProperty("user.home", realHome)
        System.clearProperty("librarian.googleBaseUrl")
        // The app's container may still write to its home for a moment after a test.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }

    /** Signs in to [server] as demo (an admin) the app's way: the token is kept in the test home and sent by the client. */
    private suspend fun signIn(server: StandIn): Pair<DesktopTokenManagerImpl, HttpClient> {
        System.setProperty("user.home", home.path) // DesktopTokenManagerImpl keeps its file there.
        // Set before the view model and clients are built, so the sign-in request and later API
        // calls go to this server's /api/v1 path.
        ApiBaseUrl.value = server.url + "/api/v1"
        val tokens = DesktopTokenManagerImpl()
        // The same token manager goes to the Google client, the repository and the view model, so
        // the token stored at sign-in is the one the interceptor later reaches through the view
        // model.
        val viewModel = AuthViewModel(DesktopGoogleAuthClient(tokens), AuthRepositoryImpl(httpClient, tokens), tokens)
        // A second client with AuthInterceptor bound to viewModel; the shared httpClient stays
        // without it.
        val authenticated = HttpClient(createHttpEngine()) {
            install(ContentNegotiation) { json(compactJson) }
            install(AuthInterceptor) { authViewModel = viewModel }
        }
        // Both waits share one 20 s limit. Sign-in is attempted only after initialisation has
        // finished.
        withTimeout(20_000) {
            while (viewModel.state.value.isInitializing) delay(20)
            viewModel.signInWithEmailPassword("demo@example.com", "demo")
            while (!viewModel.state.value.isAuthenticated) delay(20)
        }
        // The token manager goes to repositories that take it directly, such as
        // AdminRepositoryImpl, and the client attaches the token itself.
        return tokens to authenticated
    }

    /** A bookmark made on another device, which earns the stand-in's "Bookmarker" badge. */
    private suspend fun earnBookmarker(server: StandIn, client: HttpClient) {
        // Posts an empty JSON object to bookmark book 1. The response is ignored, so a failure
        // here shows up only as a missing badge later.
        client.post(server.url + "/api/v1/bookmarks/1") { contentType(ContentType.Application.Json); setBody(JsonObject(emptyMap())) }
    }

    @Test
    fun signsInToTheProgramsServerAndListsItsBooks() = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val (_, authenticated) = signIn(server)

            // Page 1 at 24 per page covers all sample titles. getOrThrow turns a failed Result
            // into a test failure.
            val shelf = BookApi(authenticated).getShelfBooks("recently_added", page = 1, perPage = 24).getOrThrow()

            assertEquals(sampleTitles, shelf.data.map { it.title }.toSet())
        }
    }

    @Test
    fun theBadgesScreenShowsCategoriesTheLeaderboardAndANewBadge() = runComposeUiTest {
        // Started without --samples, because this test needs only badges and the leaderboard.
        StandIn("draroren_server.py").use { server ->
            val repository = runBlocking {
                val (_, client) = signIn(server)
                earnBookmarker(server, client)
                BadgeRepositoryImpl(BadgeApi(client))
            }
            // Every call on this BookRepository throws with the method's name, so the test fails
            // loudly if the badge screen touches books.
            val unusedBooks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BookRepository::class.java)) { _, m, _ ->
                error("unused ${m.name}")
            } as BookRepository
            // Created after signIn moved user.home, so it works under the test home.
            val settings = DesktopSettingsManagerImpl()
            setContent {
                // Only SettingsManager is registered in this Koin scope.
                KoinApplication(application = { modules(module { single<SettingsManager> { settings } }) }) {
                    BadgeScreen(rememberNavController(), BadgeViewModel(repository, unusedBooks))
                }
            }

            // Each wait allows 10 s. The three texts are an Engagement count of one of one, the
            // demo user on the leaderboard and the recent-badges section.
            waitUntilAtLeastOneExists(hasText("Engagement 1/1"), 10_000)
            waitUntilAtLeastOneExists(hasText("Demo User"), 10_000)
            waitUntilAtLeastOneExists(hasText("Recently earned"), 10_000)
            // The new badge's award popup, which a tap dismisses; the server then holds it as announced.
            val popup = hasText("Bookmarker") and hasClickAction()
            waitUntilAtLeastOneExists(popup, 10_000)
            onNode(popup).performClick()
            // Polls the server until it lists no unnotified badges, which shows the tap was passed
            // back to it.
            waitUntil(timeoutMillis = 10_000) { runBlocking { repository.getUnnotifiedBadges().getOrThrow().badges.isEmpty() } }
        }
    }

    @Test
    fun aBadgeTheServerReportsIsAnnouncedInTheApp() = runBlocking {
        StandIn("draroren_server.py").use { server ->
            val (_, client) = signIn(server)
            earnBookmarker(server, client)
            val repository = BadgeRepositoryImpl(BadgeApi(client))
            val bus = BadgeEventBus(repository, DesktopNotificationService())
            // UNDISPATCHED runs the collector up to its first suspension straight away, so it is
            // already listening before the ids are sent and cannot miss the award.
            val award = async(start = CoroutineStart.UNDISPATCHED) { bus.badgeAwards.first() }

            // Feeds every badge the server still holds as unannounced, here only the one the
            // bookmark earned.
            bus.onBadgesEarnedFromEvent(repository.getUnnotifiedBadges().getOrThrow().badges.map { it.id })

            assertEquals("Bookmarker", withTimeout(10_000) { award.await() }.badge.name)
        }
    }

    @Test
    fun creatingAUserWithATakenEmailShowsTheServersMessage() = runBlocking {
        StandIn("draroren_server.py").use { server ->
            val (tokens, _) = signIn(server)
            // Uses the plain client; the repository gets the token from the token manager instead.
            val admin = AdminViewModel(AdminRepositoryImpl(httpClient, tokens))

            // Reuses the signed-in user's own email, so the server rejects the request. The test
            // expects the server's validation text as the first event.
            admin.createUser("Another Demo", "demo@example.com", "demo2")

            assertEquals(AdminEvent.Error("The email has already been taken."), withTimeout(10_000) { admin.events.first() })
        }
    }

    @Test
    fun listsAnAudiobookshelfLibrary() = runBlocking {
        // Three backends on one server: one without a token to sign in, one with the token to find
        // the library, and one with the library id to browse.
        StandIn("audiobookshelf_server.py", "--samples", samples).use { abs ->
            val token = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = ""), httpClient)
                .loginWithPassword("demo", "demo").getOrThrow()
            // single fails unless the server reports exactly one library.
            val library = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = token), httpClient)
                .getLibraries().getOrThrow().single()

            val books = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = token, libraryId = library.id), httpClient)
                .browseBooks(0, null).getOrThrow()

            assertEquals(sampleTitles, books.map { it.title }.toSet())
        }
    }

    @Test
    fun theStatisticsShowTheAudiobookshelfListening() = runBlocking {
        StandIn("audiobookshelf_server.py", "--samples", samples).use { abs ->
            System.setProperty("user.home", home.path)
            // The whole container starts on the test home; cleanUp stops it.
            val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
            val token = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = ""), httpClient)
                .loginWithPassword("demo", "demo").getOrThrow()
            val backends = koin.get<BackendManager>()
            // Connected through BackendManager, which the test then waits on and which the
            // container's statistics view model is expected to read from.
            val backend = backends.connect(AudiobookshelfConfig(serverUrl = abs.url, apiToken = token, libraryId = "lib_audiobooks"))
                .getOrThrow() as AudiobookshelfBackend
            val book = backend.browseBooks(0, null).getOrThrow().first()
            // Position 90 000 ms against the total in ms, so a 600 s book would give 600 000.
            backend.pushProgress(book.id, 90_000, book.durationSeconds * 1000, false).getOrThrow() // 90 s listened there
            // Waits until the manager lists a connected backend before asking for statistics.
            withTimeout(20_000) { backends.connectedBackends.first { it.isNotEmpty() } }

            // Takes the first non-empty emission of the stats map, which is keyed by backend name.
            val shown = withTimeout(20_000) { koin.get<StatisticsViewModel>().backendStats.first { it.isNotEmpty() } }

            // The first entry under Audiobookshelf should carry exactly the 90 000 ms pushed
            // above.
            assertEquals(90_000L, shown.getValue("Audiobookshelf").entries.first().value)
        }
    }

    @Test
    fun listsTheFilesOfAGoogleDriveFolder() = runBlocking {
        // The script serves a drive rooted inside the test home.
        StandIn("gdrive_server.py", "--root", File(home, "drive").path).use { drive ->
            System.setProperty("librarian.googleBaseUrl", drive.url)
            // Both values come from the script's printed output, and each is waited for up to 20
            // s.
            val config = GoogleDriveConfig(
                accessToken = drive.printed(Regex("access token (\\w+)")),
                bookFolderDriveId = drive.printed(Regex("folder id of 'Audiobooks': (\\S+)")),
            )
            val backend = GoogleDriveBackend(config, httpClient)
            assertTrue(backend.testConnection().isSuccess)

            // !! fails the test at once if the backend exposes no browser.
            val browser = backend.browser!!
            // Keeps only the root's folders; loose files at the root are dropped.
            val authors = browser.listRoot().filterIsInstance<DriveItem.Folder>()
            // single fails if no folder, or more than one, has that name.
            val files = browser.listAudioFilesRecursive(authors.single { it.name == "Ada Marlow" })

            // Sorted, so the server's listing order does not matter.
            assertEquals(listOf("Ada Marlow", "Ben Okafor", "Chen Li"), authors.map { it.name }.sorted())
            assertEquals(5, files.size)
            assertTrue(files.all { it.name.endsWith(".wav") })
        }
    }

    /** The app's own container on a fresh home, pointed at [server] and signed in there as demo. */
    private fun signedInApp(server: StandIn): Koin {
        // Set before startKoin, so the container's stores are created in the test home.
        System.setProperty("user.home", home.path)
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        runBlocking {
            // The API URL and content path are saved as settings. The content path is an
            // Audiobooks folder in the test home, which the integrity test fills.
            koin.get<SettingsManager>().updateApiUrl(server.url + "/api/v1")
            koin.get<SettingsManager>().updateContentPath(File(home, "Audiobooks").apply { mkdirs() }.path)
            ApiBaseUrl.value = server.url + "/api/v1"
            val auth = koin.get<AuthViewModel>()
            // Resolved so the backend manager exists before sign-in; the result is not kept.
            koin.get<BackendManager>()
            withTimeout(20_000) {
                while (auth.state.value.isInitializing) delay(20)
                auth.signInWithEmailPassword("demo@example.com", "demo")
                while (!auth.state.value.isAuthenticated) delay(20)
            }
        }
        return koin
    }

    @Test
    fun theMatchDialogShowsServerAndCatalogScoresAsPercentages() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val matcher = signedInApp(server).get<BookMatchService>()
            // A title the server matches, and an empty query, which falls back to the whole catalog.
            val results = runBlocking { (matcher.searchWithQuery("Storm over the Harbour") + matcher.searchWithQuery("")).distinctBy { it.candidate.id } }
            // Renders the dialog with the merged results. The five empty lambdas are its
            // callbacks, none of which this test uses.
            setContent {
                EnhancedMatchDialog(BookMatchUiState(currentBook = Book(id = 1, title = "Storm"), matchResults = results), {}, {}, {}, {}, {})
            }

            // Expects a server match shown at 100% and a catalog-only candidate at 45%. Substring
            // matching lets the rest of each row vary.
            onNodeWithText("Harbour Tales · 2021 · 100%", substring = true).assertExists()
            onNodeWithText("Ben Okafor · 2017 · 45%", substring = true).assertExists()
        }
    }

    @Test
    fun aPendingEditIsSubmittedFromThePendingScreen() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val koin = signedInApp(server)
            // apiId ties the local edit to server book 3.
            val book = Book(id = 3, apiId = 3, title = "A Short History of Clocks", author = "Ben Okafor", narrator = "Lena Vogt")
            // Saved before the screen is composed, so the pending list holds it on first load.
            // Only the narrator differs from the book.
            runBlocking {
                koin.get<PendingContributionsManager>()
                    .saveLocalEdits(book, book.title, "Ben Okafor", "Lena Vogt and Sara Lund", "", "", "")
            }
            setContent { PendingContributionsScreen(onBack = {}) }

            onNodeWithText("Submit").performClick()
            // Built on the container's client registered as authenticated, so fetchMine lists the
            // demo user's contributions.
            val held = ContributionApi(koin.get(named("authenticated")))
            // A failed fetch counts as not yet submitted, and polling goes on for up to 20 s.
            waitUntil(timeoutMillis = 20_000) { runBlocking { held.fetchMine().getOrNull() }?.isNotEmpty() == true }
        }
    }

    @Test
    fun theIntegrityCheckFromTheActionSheetRepairsADownload() = runComposeUiTest {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val koin = signedInApp(server)
            // Waits for the container to make the program's server the primary backend before the
            // repair is started.
            waitUntil(timeoutMillis = 20_000) { koin.get<BackendManager>().primaryBackend()?.type == BackendType.DRAROREN_SERVER }
            // A downloaded catalog book whose second chapter went missing.
            val folder = File(home, "Audiobooks/The Quiet Harbour_1").apply { mkdirs() }
            // Copies every sample file except those whose names start with 02, which leaves out
            // the second chapter.
            File(samples, "Ada Marlow/The Quiet Harbour").listFiles()!!.filter { !it.name.startsWith("02") }.forEach { it.copyTo(File(folder, it.name)) }
            // contentPath is relative to the Audiobooks content folder set in signedInApp, so it
            // names the folder just filled.
            val book = Book(id = 1, apiId = 1, title = "The Quiet Harbour", isDownloaded = true, contentPath = "The Quiet Harbour_1")
            setContent {
                // As on the library and list screens: the sheet stays while its book is set.
                var sheetBook by remember { mutableStateOf<Book?>(book) }
                sheetBook?.let { BookActionSheet(it, isRead = false, onDismiss = { sheetBook = null }, onToggleRead = {}) }
            }

            onNodeWithText("Check and repair files").performClick()
            // Success is checked on disk first: length() is 0 while the file is absent and greater
            // than 0 once it has been restored.
            waitUntil(timeoutMillis = 20_000) { File(folder, "02 - Chapter 2.wav").length() > 0 }
            // Then waits for Done. fetchSemanticsNodes returns an empty list instead of throwing
            // while that text is absent.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Done")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
