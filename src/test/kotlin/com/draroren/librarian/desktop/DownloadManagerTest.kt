package com.draroren.librarian.desktop

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.download.DownloadManifestSource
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
    private val home = System.getProperty("user.home")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @AfterTest
    fun restore() {
        server.stop(0)
        System.setProperty("user.home", home)
    }

    private inline fun <reified T> double(crossinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args) ?: Unit
        } as T

    @Test
    fun downloadsVerifiesAndImportsIntoTheLibrary() = runBlocking {
        val root = createTempDirectory("downloads").toFile()
        System.setProperty("user.home", File(root, "home").path)
        val audio = ByteArray(50_000) { (it % 251).toByte() }
        server.createContext("/books/3/01-intro.mp3") { exchange ->
            exchange.sendResponseHeaders(200, audio.size.toLong())
            exchange.responseBody.use { it.write(audio) }
        }
        server.start()
        val sha = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
        val manifest = DownloadManifestResponse(
            bookId = 3, title = "Sky", totalFiles = 1, totalSize = audio.size.toLong(),
            files = listOf(
                DownloadFileInfo(
                    filename = "01-intro.mp3", size = audio.size.toLong(), type = "audio",
                    downloadUrl = "http://127.0.0.1:${server.address.port}/books/3/01-intro.mp3", checksum = "sha256:$sha",
                ),
            ),
        )
        val imported = mutableListOf<String>()
        val library = File(root, "library")
        val book = Book(id = 3, title = "Sky", author = "Ann Lee")
        val manager = DesktopDownloadManager(
            settingsManager = double<SettingsManager> { name, _ ->
                if (name == "getSettings") MutableStateFlow(AppSettings(localLibraryPath = library.path)) else null
            },
            bookRepository = double<BookRepository> { name, args ->
                // Members returning Result carry a mangled JVM name, e.g. "scanAndImportBook-BWLJW6A".
                when (name.substringBefore('-')) {
                    "scanAndImportBook" -> Result.success(book).also { imported += args!![1] as String }
                    "getBook" -> Result.success(null)
                    else -> null
                }
            },
            remoteBookRepository = double(),
            httpClient = HttpClient(CIO),
            fileSystemOperations = double(),
            eventSyncManager = null,
            downloadManifestResolver = DownloadManifestResolver(object : DownloadManifestSource {
                override suspend fun getManifest(book: Book, backend: BackendSource?) = manifest
            }),
        )

        assertTrue(manager.startDownload(book).isSuccess)
        val done = withTimeout(20_000) {
            manager.downloadProgress.first { it[3]?.status in setOf(DownloadStatus.COMPLETED, DownloadStatus.FAILED) }
        }.getValue(3)

        assertEquals(DownloadStatus.COMPLETED, done.status, done.error)
        val bookDir = File(library, "Ann Lee/Sky_3")
        assertContentEquals(audio, File(bookDir, "01-intro.mp3").readBytes())
        assertTrue(File(bookDir, "librarian.json").isFile)
        assertEquals(listOf(bookDir.absolutePath), imported)
    }
}
