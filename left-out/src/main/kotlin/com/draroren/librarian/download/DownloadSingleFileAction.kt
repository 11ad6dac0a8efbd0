/*
 * Downloads one manifest file into a book directory and supports resuming a partial file. Each
 * attempt in invoke first checks what is already on disk and skips the file if it is complete and
 * passes manager.existingFileMatchesChecksum. Otherwise it streams the body from
 * manager.httpClient into the file, emits overall progress on manager.progressFlow, and then
 * verifies the checksum and size. Cancellation is rethrown, and a ChecksumUnavailableException
 * ends the download at once. Other errors are retried with exponential backoff only when
 * manager.isRetryableDownloadFailure accepts them.
 */
package com.draroren.librarian.download

import com.draroren.librarian.data.remote.applyDownloadFileHeaders
import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.domain.download.validateManifestRelativePath
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * totalBytesDownloaded is the byte count already finished before this file, and totalSize is the
 * expected total for the whole book. fileIndex is zero-based, so it is shown to the user as
 * fileIndex + 1.
 */
class DownloadSingleFileAction(
    private val bookDir: File,
    private val fileInfo: DownloadFileInfo,
    private val fullManifest: DesktopDownloadManager.FullManifest?,
    private val fileIndex: Int,
    private val totalFiles: Int,
    private val book: Book,
    private val totalSize: Long,
    private val totalBytesDownloaded: Long,
    private val manager: DesktopDownloadManager
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<String> {
        val outputFile = File(bookDir, validateManifestRelativePath(fileInfo.filename))
        // Relative manifest paths can name nested folders, so missing parent directories are
        // created before any write.
        outputFile.parentFile?.mkdirs()

        val maxRetries = 5
        var lastException: Exception? = null

        // The range is inclusive, so this gives six attempts in total: the first try plus five
        // retries.
        for (attempt in 0..maxRetries) {
            try {
                Napier.d("File ${fileInfo.filename} attempt ${attempt + 1}/${maxRetries + 1}")

                // Check for existing partial file for resume
                var existingBytes = if (outputFile.exists()) outputFile.length() else 0L
                // A partial file longer than the expected size cannot be resumed with a Range
                // request, so the download starts again from zero.
                if (existingBytes > fileInfo.size) {
                    Napier.w("Partial file larger than expected for ${fileInfo.filename}, deleting and restarting")
                    outputFile.delete()
                    existingBytes = 0L
                }

                // The skip applies only when a positive size is known. A file with size 0 is
                // always fetched again.
                if (fileInfo.size > 0L && existingBytes == fileInfo.size) {
                    if (manager.existingFileMatchesChecksum(outputFile, fileInfo, fullManifest)) {
                        Napier.i("Skipping ${fileInfo.filename}: already downloaded and verified")
                        return Result.success(outputFile.absolutePath)
                    }
                    Napier.w("Existing ${fileInfo.filename} failed verification; re-downloading")
                    outputFile.delete()
                    existingBytes = 0L
                }

                val requestUrl = manager.sanitizeDownloadRequestUrl(fileInfo.effectiveUrl, fileInfo.remoteFilename)

                manager.httpClient.prepareGet(requestUrl) {
                    // The Range header resumes after the bytes already saved. For example, 4096
                    // existing bytes send "bytes=4096-".
                    if (existingBytes > 0) {
                        header(HttpHeaders.Range, "bytes=$existingBytes-")
                    }
                    if (fileInfo.requiresAuth) {
                        manager.tokenManager?.getToken()?.let { token ->
                            if (token.isNotBlank()) header(HttpHeaders.Authorization, "Bearer $token")
                        }
                    }
                    applyDownloadFileHeaders(fileInfo)
                }.execute { httpResponse ->
                    // Verify status code
                    if (existingBytes > 0 && httpResponse.status.value != 206) {
                        Napier.w("Resume not supported for ${fileInfo.filename}, starting from beginning")
                        outputFile.delete()
                        existingBytes = 0L
                    } else if (existingBytes == 0L && httpResponse.status.value != 200) {
                        throw IOException("Unexpected status code: ${httpResponse.status.value}")
                    }

                    val channel = httpResponse.bodyAsChannel()
                    val buffer = ByteArray(1024 * 1024) // 1MB read buffer
                    var totalRead = existingBytes
                    var lastReported = totalRead

                    // Append mode is used only when real resume bytes remain after the status
                    // check above.
                    FileOutputStream(outputFile, existingBytes > 0).use { output ->
                        while (true) {
                            val read = channel.readAvailable(buffer, 0, buffer.size)
                            if (read == -1) break
                            if (read > 0) {
                                output.write(buffer, 0, read)
                                totalRead += read

                                // Update progress every 10MB or at end of file
                                if (totalRead - lastReported >= 10L * 1024 * 1024 || totalRead >= fileInfo.size) {
                                    lastReported = totalRead
                                    val overallBytes = totalBytesDownloaded + totalRead
                                    // Overall percent adds the bytes from earlier files. For
                                    // example, 50 MB done before this file plus 25 MB read here,
                                    // out of 100 MB, gives 75.
                                    val overallPercent = if (totalSize > 0L) {
                                        ((overallBytes.toFloat() / totalSize.toFloat()) * 100).toInt()
                                    } else 0
                                    manager.progressFlow.tryEmit(DesktopDownloadProgress(
                                        book = book,
                                        currentFile = fileIndex + 1,
                                        totalFiles = totalFiles,
                                        currentFileName = fileInfo.filename,
                                        bytesDownloaded = overallBytes,
                                        totalBytes = totalSize,
                                        percentComplete = overallPercent
                                    ))
                                }
                            }
                            // ensureActive throws when the scope is cancelled, and the first catch
                            // below rethrows that instead of retrying.
                            scope.ensureActive() // Check for cancellation
                        }
                    }
                }

                val actualSize = outputFile.length()
                // The checksum is checked only for a non-empty file, and this check runs before
                // the size check.
                if (actualSize > 0 && !manager.existingFileMatchesChecksum(outputFile, fileInfo, fullManifest)) {
                    throw IOException("Checksum mismatch for ${fileInfo.filename} after download")
                }
                if (fileInfo.size > 0 && actualSize != fileInfo.size) {
                    Napier.w("Size mismatch for ${fileInfo.filename}: expected ${fileInfo.size}, got $actualSize")
                    throw IOException("Size mismatch for ${fileInfo.filename}")
                }
                Napier.i("Downloaded file ${fileIndex + 1}/$totalFiles: ${fileInfo.filename}")
                return Result.success(outputFile.absolutePath)

            } catch (e: CancellationException) {
                throw e
            } catch (e: DesktopDownloadManager.ChecksumUnavailableException) {
                return Result.failure(e)
            } catch (e: Exception) {
                // Non-IO exceptions are wrapped in an IOException that keeps the original as its
                // cause, so the retry classification and the final result always see an
                // IOException.
                lastException = if (e is IOException) e else IOException(e.message, e)
                
                if (!manager.isRetryableDownloadFailure(lastException)) {
                    Napier.e("Non-retryable error for ${fileInfo.filename}: ${lastException.message}")
                    return Result.failure(lastException)
                }
                
                if (attempt < maxRetries) {
                    // The delay doubles with each attempt and adds up to one second of random
                    // jitter. Attempt 0 waits 1000–1999 ms and attempt 4 waits 16000–16999 ms. No
                    // delay follows the last attempt.
                    val delayMs = 1000L * (1 shl attempt) + (Math.random() * 1000).toLong()
                    Napier.w("Retryable error for ${fileInfo.filename}, retrying in ${delayMs}ms: ${lastException.message}")
                    delay(delayMs)
                }
            }
        }

        // This line is reached only after all six attempts fail with retryable errors.
        Napier.e("Download failed after $maxRetries retries for ${fileInfo.filename}")
        return Result.failure(lastException ?: IOException("Download failed after retries"))
    }
}
