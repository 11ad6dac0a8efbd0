package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.remote.dto.FileChunksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.getOrThrowApiException
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val bookApi: BookApi
) : BookRepository {

    override suspend fun getBookDownloadManifest(
        bookId: Int,
        includeChunks: Boolean,
        includeChecksums: Boolean
    ): DownloadManifestResponse {
        return safeNetworkCall("Get Book Download Manifest", true) {
            val response = httpClient.prepareGet {
                url("${ApiBaseUrl.get()}/books/${bookId}/download")
                // Longer timeout when checksums or chunks are requested
                if (includeChecksums || includeChunks) {
                    // Both timeouts become 180,000 ms (3 minutes) only when checksums or chunks
                    // are requested. Otherwise the client's default timeouts apply.
                    timeout {
                        requestTimeoutMillis = 180_000
                        socketTimeoutMillis = 180_000
                    }
                }
                // Explicit Accept header
                header(HttpHeaders.Accept, "application/json")
                // Request all content types and query flags
                parameter("include", "audio,cover,metadata,chapters")
                parameter("types", "audio,cover,metadata,chapters")
                parameter("all", true)
                // The optional flags are sent only when true. A false flag is left out of the
                // query instead of being sent as false.
                if (includeChecksums) parameter("include_checksums", true)
                if (includeChunks) parameter("include_chunks", true)
            }.execute()
            
            if (response.status.isSuccess()) {
                try {
                    val manifest: DownloadManifestResponse = response.body()
                    // This gives a count per file type. For example, two audio files and one cover
                    // give {audio=2, cover=1}.
                    val typeCounts = manifest.files.groupingBy { it.type }.eachCount()
                    Napier.i("Download manifest $bookId received: ${manifest.files.size} files, types=${typeCounts}", tag = "BookRepo")
                    // Detailed dump of the manifest
                    val buildDump = buildString {
                        append("Manifest $bookId dump:\n")
                        append("bookId=${manifest.bookId}, title='${manifest.title}', totalFiles=${manifest.totalFiles}, totalSize=${manifest.totalSize}, generatedAt=${manifest.generatedAt}\n")
                        // Entries are numbered from 1 in the dump.
                        manifest.files.forEachIndexed { idx, f ->
                            append("#${idx+1}: type=${f.type}, filename='${f.filename}', size=${f.size}, url='${f.downloadUrl}', checksum=${f.checksum}, chapter=${f.chapterNumber}, durationMs=${f.durationMs}\n")
                        }
                    }
                    Napier.i(buildDump, tag = "BookRepo")
                    manifest
                } catch (e: Exception) {
                    // Log body preview on parse failure
                    val bodyText = try { response.bodyAsText() } catch (_: Exception) { "<unreadable>" }
                    // Only the first 300 characters of the body are logged. If the body cannot be
                    // read again after the failed parse, "<unreadable>" is logged instead of
                    // throwing a second exception.
                    Napier.e("Failed to parse download manifest for book $bookId. Body: ${bodyText.take(300)}", e, tag = "BookRepo")
                    // The parse exception is rethrown after logging, so the caller gets a failure
                    // instead of a partial or empty manifest.
                    throw e
                }
            } else {
                // For a non-2xx status the body is not parsed as a manifest.
                throw response.toApiException()
            }
        }.getOrThrowApiException()
    }

    override suspend fun getFileChunks(
        bookId: Int,
        filename: String
    ): FileChunksResponse = bookApi.getFileChunks(bookId, filename).getOrThrow()

}
