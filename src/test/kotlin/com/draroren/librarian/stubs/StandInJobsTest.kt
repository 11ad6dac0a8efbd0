package com.draroren.librarian.stubs

import com.draroren.librarian.data.remote.AuthInterceptor
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AuthRepositoryImpl
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.DesktopGoogleAuthClient
import com.draroren.librarian.domain.auth.DesktopTokenManagerImpl
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.createHttpEngine
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Starts `python3 stubs/<script> --port 0 <args>` and reads what it prints (its port, tokens, ids). */
internal class StandIn(private val script: String, vararg args: String) : AutoCloseable {
    private val log = File.createTempFile("stand-in", ".log").apply { deleteOnExit() }
    private val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args)
        .redirectErrorStream(true).redirectOutput(log).start()
    val url = "http://127.0.0.1:" + printed(Regex("listening on http://127\\.0\\.0\\.1:(\\d+)"))

    /** The first group of the first printed line that [pattern] finds, waiting up to 20 s for it. */
    fun printed(pattern: Regex): String {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            pattern.find(log.readText())?.let { return it.groupValues[1] }
            check(process.isAlive) { "$script stopped: ${log.readText()}" }
            Thread.sleep(50)
        }
        close()
        error("$script printed no $pattern: ${log.readText()}")
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

/** One job of the program's own code each, through the stand-in servers in stubs/. */
class StandInJobsTest {
    private val home = Files.createTempDirectory("stand-in-test").toFile()
    private val samples = File(home, "samples").path
    private val realHome = System.getProperty("user.home")
    private val sampleTitles = setOf("The Quiet Harbour", "Storm over the Harbour", "A Short History of Clocks", "Stars for Beginners")

    /** The app's default client: its engine and JSON (SharedModule). */
    private val httpClient = HttpClient(createHttpEngine()) { install(ContentNegotiation) { json(compactJson) } }

    @AfterTest
    fun cleanUp() {
        System.setProperty("user.home", realHome)
        System.clearProperty("librarian.googleBaseUrl")
        home.deleteRecursively()
    }

    @Test
    fun signsInToTheProgramsServerAndListsItsBooks() = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            System.setProperty("user.home", home.path) // DesktopTokenManagerImpl keeps its file there.
            ApiBaseUrl.value = server.url + "/api/v1"
            val tokens = DesktopTokenManagerImpl()
            val viewModel = AuthViewModel(DesktopGoogleAuthClient(tokens), AuthRepositoryImpl(httpClient, tokens), tokens)
            val authenticated = HttpClient(createHttpEngine()) {
                install(ContentNegotiation) { json(compactJson) }
                install(AuthInterceptor) { authViewModel = viewModel }
            }
            withTimeout(20_000) {
                while (viewModel.state.value.isInitializing) delay(20)
                viewModel.signInWithEmailPassword("demo@example.com", "demo")
                while (!viewModel.state.value.isAuthenticated) delay(20)
            }

            val shelf = BookApi(authenticated).getShelfBooks("recently_added", page = 1, perPage = 24).getOrThrow()

            assertEquals(sampleTitles, shelf.data.map { it.title }.toSet())
        }
    }

    @Test
    fun listsAnAudiobookshelfLibrary() = runBlocking {
        StandIn("audiobookshelf_server.py", "--samples", samples).use { abs ->
            val token = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = ""), httpClient)
                .loginWithPassword("demo", "demo").getOrThrow()
            val library = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = token), httpClient)
                .getLibraries().getOrThrow().single()

            val books = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = abs.url, apiToken = token, libraryId = library.id), httpClient)
                .browseBooks(0, null).getOrThrow()

            assertEquals(sampleTitles, books.map { it.title }.toSet())
        }
    }

    @Test
    fun listsTheFilesOfAGoogleDriveFolder() = runBlocking {
        StandIn("gdrive_server.py", "--root", File(home, "drive").path).use { drive ->
            System.setProperty("librarian.googleBaseUrl", drive.url)
            val config = GoogleDriveConfig(
                accessToken = drive.printed(Regex("access token (\\w+)")),
                bookFolderDriveId = drive.printed(Regex("folder id of 'Audiobooks': (\\S+)")),
            )
            val backend = GoogleDriveBackend(config, httpClient)
            assertTrue(backend.testConnection().isSuccess)

            val browser = backend.browser!!
            val authors = browser.listRoot().filterIsInstance<DriveItem.Folder>()
            val files = browser.listAudioFilesRecursive(authors.single { it.name == "Ada Marlow" })

            assertEquals(listOf("Ada Marlow", "Ben Okafor", "Chen Li"), authors.map { it.name }.sorted())
            assertEquals(5, files.size)
            assertTrue(files.all { it.name.endsWith(".wav") })
        }
    }
}
