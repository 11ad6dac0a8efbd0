/*
 * Downloads one manifest entry over HTTP into a directory and reports the outcome as a Result
 * instead of throwing. The filename is turned into a forward-slash relative path and validated.
 * The response body is then streamed in chunks through a SHA-256 digest into fileOperations. A
 * callback handed to fileOperations checks the size against file.size and, when a checksum is
 * given, checks the hex digest too. Any failure, including the path check or a non-success status,
 * becomes Result.failure; cancellation is rethrown.
 */
package com.draroren.librarian.domain.integrity

import com.draroren.librarian.data.remote.applyDownloadFileHeaders
import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.util.ContentHash
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.flow

class HttpManifestRepairTransfer(
    private val httpClient: HttpClient,
    private val fileOperations: PlatformFileOperations,
) : ManifestRepairTransfer {
    override suspend fun repair(directoryPath: String, file: DownloadFileInfo): Result<Unit> =
        try {
            // Backslashes become slashes, so "docs\\a.txt" is checked and written as "docs/a.txt".
            val relativePath = file.filename.replace('\\', '/')
            // Reject absolute paths and any empty or parent-directory segment.
            check(
                relativePath.isNotBlank() &&
                    !relativePath.startsWith('/') &&
                    relativePath.split('/').none { segment -> segment == ".." || segment.isBlank() }
            ) {
                "Unsafe manifest path '${file.filename}'."
            }

            val statement = httpClient.prepareGet(file.effectiveUrl) {
                applyDownloadFileHeaders(file)
            }
            statement.execute { response ->
                if (!response.status.isSuccess()) {
                    error("Server returned ${response.status.value} while fetching ${file.filename}.")
                }
                // For "docs/a.txt" the parent is "docs" and the file name is "a.txt"; a bare
                // "a.txt" gives an empty parent and writes straight into directoryPath.
                val parentPath = relativePath.substringBeforeLast('/', missingDelimiterValue = "")
                val outputDirectory = if (parentPath.isBlank()) {
                    directoryPath
                } else {
                    fileOperations.ensureDirectory(directoryPath, parentPath)
                }
                val digest = ContentHash.Sha256Digest()
                val channel = response.bodyAsChannel()
                val content = flow {
                    val buffer = ByteArray(BUFFER_SIZE_BYTES)
                    while (true) {
                        val read = channel.readAvailable(buffer)
                        if (read < 0) break
                        if (read > 0) {
                            // The buffer is reused on every read, so each emitted chunk needs its
                            // own copy.
                            val chunk = buffer.copyOf(read)
                            digest.update(chunk)
                            emit(chunk)
                        }
                    }
                }
                // The digest is fed as chunks are collected, so it reflects the whole body only
                // after the flow has been fully consumed.
                fileOperations.replaceFileFromChunks(
                    directoryPath = outputDirectory,
                    fileName = relativePath.substringAfterLast('/'),
                    chunks = content,
                ) { size ->
                    check(size == file.size) {
                        "Server returned an incomplete file for ${file.filename}."
                    }
                    val expectedChecksum = normalizedSha256(file.checksum)
                    if (expectedChecksum != null) {
                        check(digest.digestHex().equals(expectedChecksum, ignoreCase = true)) {
                            "Server checksum did not match ${file.filename}."
                        }
                    }
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    private companion object {
        const val BUFFER_SIZE_BYTES = 64 * 1024

        /**
         * "sha256:ab12" yields "ab12"; null, blank or a bare "sha256:" yield null, which skips the
         * checksum comparison.
         */
        fun normalizedSha256(checksum: String?): String? {
            val normalized = checksum?.removePrefix("sha256:") ?: return null
            return normalized.takeIf { it.isNotBlank() }
        }
    }
}
