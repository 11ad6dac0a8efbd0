/*
 * Runs DesktopDownloadManager against a local JDK HTTP server, with proxy doubles for its
 * settings, library and catalog, and with a manifest map that serveBook fills. Each test serves a
 * book's bytes and manifest, starts or restores a download, then waits through finished for a
 * final status and checks the files written under the temporary library. The user.home property is
 * pointed at a temporary home before any manager exists, so the progress file that
 * persistedDownload writes is the one the manager reads. After each test, restore puts the real
 * home back and deletes everything.
 */
package com.draroren.librarian.desktop

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.download.withSafeLocalFilename
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.download.DesktopDownloadManager
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DownloadManagerTest {
    /**
     * Kept so that restore can put the real home back after the test.
     */
    private val realHome = System.getProperty("user.home")
    /**
     * Port 0 lets the system pick a free port; serveBook reads it back from server.address to
     * build each download URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start() }
    private val root = createTempDirectory("downloads").toFile()
    private val library = File(root, "library")
    private val manifests = mutableMapOf<Int, DownloadManifestResponse>()
    private val imported = mutableListOf<String>()

    init {
        // Set at construction, before any test body runs, so both the manager and
        // persistedDownload resolve their paths under the temporary home.
        System.setProperty("user.home", File(root, "home").path)
    }

    @AfterTest
    fun restore() {
        server.stop(0)
        System.setProperty("user.home", realHome)
        root.deleteRecursively()
    }

    /** What a double answers for a call that returns nothing found (a null book, an unboxed Result of null). */
    private object NotFound

    /**
     * Answers every interface call through answer, given the method's name and arguments; a null
     * answer becomes Unit, and NotFound becomes a real null, so a member that returns a nullable
     * value can be made to return null.
     */
    private inline fun <reified T> double(crossinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args).let { if (it === NotFound) null else it ?: Unit }
        } as T

    /** Serves book [id]'s one file [filename] (answering 401 without [auth]) and returns its bytes. */
    private fun serveBook(id: Int, auth: String? = null, filename: String = "01.mp3", beforeReply: () -> Unit = {}): ByteArray {
        // Adding id makes each book's 20,000 bytes differ, so a file fetched from the wrong URL
        // would fail the content and checksum checks.
        val audio = ByteArray(20_000) { ((it + id) % 251).toByte() }
        server.createContext("/books/$id/$filename") { exchange ->
            beforeReply()
            // With no auth every request passes; otherwise only a request with the exact
            // Authorization value does, and the rest get 401 with a length of -1, which the JDK
            // server sends as no body.
            val allowed = auth == null || exchange.requestHeaders.getFirst("Authorization") == auth
            exchange.sendResponseHeaders(if (allowed) 200 else 401, if (allowed) audio.size.toLong() else -1)
            exchange.responseBody.use { if (allowed) it.write(audio) }
        }
        // Lowercase hex of the SHA-256 of the served bytes, two digits per byte, so the manifest's
        // "sha256:" checksum matches exactly what the handler writes.
        val sha = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
        // Each call replaces book id's manifest with one file whose extra headers carry auth, and
        // which uses the app's own auth only when auth is null.
        manifests[id] = DownloadManifestResponse(
            bookId = id, title = "Book $id", totalFiles = 1, totalSize = audio.size.toLong(),
            files = listOf(
                DownloadFileInfo(
                    filename = filename, size = audio.size.toLong(), type = "audio", checksum = "sha256:$sha",
                    downloadUrl = "http://127.0.0.1:${server.address.port}/books/$id/$filename",
                    extraHeaders = auth?.let { mapOf("Authorization" to it) } ?: emptyMap(), usesAppAuth = auth == null,
                ),
            ),
        )
        // Returned so that tests can compare the saved file with what was served.
        return audio
    }

    /** A download left in the progress file by an earlier run, as the manager persists it. */
    private fun persistedDownload(id: Int) {
        // Resolved after init changed user.home, so this writes the temporary home's progress
        // file; the entry has 0 of 20,000 bytes done and targets the Author/Title_id folder the
        // manager uses.
        val dir = File(File(System.getProperty("user.home")), ".librarian/downloads").apply { mkdirs() }
        File(dir, "download_progress.json").writeText(
            """{"downloads":[{"bookId":$id,"bookTitle":"Book $id","bookAuthor":"Ann Lee","totalBytes":20000,"bytesDownloaded":0,""" +
                """"targetDirectoryPath":"${File(library, "Ann Lee/Book ${id}_$id").path}","fileName":"01.mp3","manifestBookId":$id}]}""",
        )
    }

    /** The manager as the program builds it; the library holds no book and the catalog answers [catalog]. */
    private fun manager(catalog: (Int) -> BookDto? = { null }) = DesktopDownloadManager(
        settingsManager = double<SettingsManager> { name, _ ->
            if (name == "getSettings") MutableStateFlow(AppSettings(localLibraryPath = library.path)) else null
        },
        bookRepository = double<BookRepository> { name, args ->
            // Members returning Result carry a mangled JVM name, e.g. "scanAndImportBook-BWLJW6A".
            when (name.substringBefore('-')) {
                "scanAndImportBook" -> Result.success(Book(id = args!![0] as Int, title = "")).also { imported += args[1] as String }
                "getBook" -> NotFound
                else -> null
            }
        },
        remoteBookRepository = double { name, args -> if (name == "getBookById") catalog(args!![0] as Int) ?: error("not in the catalog") else null },
        httpClient = HttpClient(CIO),
        fileSystemOperations = double(),
        eventSyncManager = null,
        downloadManifestResolver = DownloadManifestResolver(object : DownloadManifestSource {
            // getValue throws for a book that serveBook never served, such as the restored book 9
            // below.
            override suspend fun getManifest(book: Book, backend: BackendSource?) = manifests.getValue(book.id)
        }),
    )

    /**
     * Waits up to 20 seconds for book id to reach COMPLETED or FAILED in the progress map and
     * returns its entry; a timeout throws instead.
     */
    private suspend fun DesktopDownloadManager.finished(id: Int) = withTimeout(20_000) {
        downloadProgress.first { it[id]?.status in setOf(DownloadStatus.COMPLETED, DownloadStatus.FAILED) }
    }.getValue(id)

    @Test
    fun downloadsVerifiesAndImportsIntoTheLibrary() = runBlocking {
        val audio = serveBook(3)
        val manager = manager()

        assertTrue(manager.startDownload(Book(id = 3, title = "Sky", author = "Ann Lee")).isSuccess)
        val done = manager.finished(3)

        // The entry's error is passed as the failure message, so a failed download shows why it
        // failed.
        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
        // The folder is the library, then the author, then the title joined to the book id with an
        // underscore.
        val bookDir = File(library, "Ann Lee/Sky_3")
        assertContentEquals(audio, File(bookDir, "01.mp3").readBytes())
        assertTrue(File(bookDir, "librarian.json").isFile)
        // The double records the folder passed to scanAndImportBook, so this shows that the import
        // ran once, on the finished folder.
        assertEquals(listOf(bookDir.absolutePath), imported)
    }

    @Test
    fun aCatalogDownloadResumesAfterARestart() = runBlocking {
        serveBook(7)
        persistedDownload(7)
        // The catalog book is not in the library until its download completes.
        val manager = manager { id -> BookDto(id = id, title = "Sky") }

        // No startDownload comes first: book 7 completes only if the manager resumes the persisted
        // entry on its own, taking the book from the catalog because the library double has none.
        val done = manager.finished(7)
        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
    }

    @Test
    fun aRestoredDownloadThatCannotResumeDoesNotStallTheQueue() = runBlocking {
        val firstIsRunning = CountDownLatch(1)
        // Book 3's handler blocks until the latch opens or 10 seconds pass, holding the first
        // download in the middle of its request.
        serveBook(3) { firstIsRunning.await(10, TimeUnit.SECONDS) }
        serveBook(4)
        // Book 9 has no manifest, getBook answers null for it and the catalog throws, so its
        // restored entry cannot resume.
        persistedDownload(9) // neither in the library nor in the catalog any more
        val manager = manager()

        manager.startDownload(Book(id = 3, title = "Sky", author = "Ann Lee"))
        manager.startDownload(Book(id = 4, title = "Sea", author = "Ann Lee"))
        // Checked while book 3 is still held, so book 4 must be waiting in the queue.
        assertEquals(DownloadStatus.QUEUED, manager.downloadProgress.value.getValue(4).status)
        firstIsRunning.countDown()

        // Book 4 must still finish once book 3 is released, even though book 9 cannot proceed.
        assertEquals(DownloadStatus.COMPLETED, manager.finished(4).status)
    }

    @Test
    fun aFileInASubfolderWithAHashInItsNameDownloads() = runBlocking {
        // The file's URL carries its name as the server stores it, '#' and space unencoded.
        val audio = serveBook(8, filename = "Disc 1/Track #1.mp3")
        val manager = manager()

        manager.startDownload(Book(id = 8, title = "Sky", author = "Ann Lee"))
        val done = manager.finished(8)
        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
        // The slash in the server's name becomes a subfolder of the book folder, and the space and
        // '#' stay in the local names.
        assertContentEquals(audio, File(library, "Ann Lee/Sky_8/Disc 1/Track #1.mp3").readBytes())
    }

    @Test
    fun aFileWithAHashKeepsItsServerNameInTheRequest() = runBlocking {
        // The server path keeps the colon; after withSafeLocalFilename below, the file is saved as
        // "Track #1_ Intro.mp3", so the request must use the server's name while the disk uses the
        // safe one.
        serveBook(9, filename = "Track #1: Intro.mp3")
        // The Draroren source stores the file under a safe local name and keeps the server's.
        manifests[9] = manifests.getValue(9).let { it.copy(files = it.files.map { file -> file.withSafeLocalFilename() }) }
        val manager = manager()

        manager.startDownload(Book(id = 9, title = "Sky", author = "Ann Lee"))
        val done = manager.finished(9)
        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
        assertTrue(File(library, "Ann Lee/Sky_9/Track #1_ Intro.mp3").isFile)
    }

    @Test
    fun aThirdPartyFileIsFetchedWithItsBackendsAuthorization() = runBlocking {
        // Audiobookshelf, Drive and the others hand their own token with each file.
        serveBook(5, auth = "Bearer abs-token")
        val manager = manager()

        // The server answers 401 to any request without that exact header, so completion shows
        // that the manifest's extra headers went with the request.
        manager.startDownload(Book(id = 5, title = "Sky", author = "Ann Lee"))
        val done = manager.finished(5)
        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
    }
}
