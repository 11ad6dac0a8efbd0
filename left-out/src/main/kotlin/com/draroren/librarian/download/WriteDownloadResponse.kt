package com.draroren.librarian.download

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus

import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.ClosedByteChannelException
import io.ktor.utils.io.readAvailable

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref
import kotlin.math.min

import kotlinx.coroutines.delay

/**
 * Streams one file's response body into downloadFile, resuming from existingBytes only on 206. It
 * resets existingBytes to 0 when the server sends the whole file instead. downloadedBytes reported
 * in progress is totalBytesDownloaded plus this file's bytes.
 */
internal suspend fun writeDownloadResponse(
    streamResponse: HttpResponse,
    fileInfo: DownloadFileInfo,
    downloadFile: File,
    existingBytes: Ref.LongRef,
    totalBytesDownloaded: Long,
    manager: DesktopDownloadManager,
    book: Book,
    totalSize: Long,
    fileIndex: Int,
    totalFiles: Int,
    bookDir: File
) {
    // Check for range not satisfiable (416) and handle restart
    if (streamResponse.status.value == 416) {
        Napier.w("Range not satisfiable for ${fileInfo.filename}, restarting")
        // The partial file is removed so the next attempt has no stale bytes to resume from.
        downloadFile.delete()
        throw DesktopDownloadManager.TransferRestartedException("Range not satisfiable for ${fileInfo.filename}; restarted local file")
    }

    if (streamResponse.status.value !in 200..299) {
        throw DesktopDownloadManager.HttpStatusException(streamResponse.status.value, streamResponse.status.description)
    }

    // If resume requested but server returned full 200 (server ignored Range), restart file
    if (existingBytes.element > 0 && streamResponse.status.value == 200) {
        Napier.w("Server returned full response while resuming ${fileInfo.filename}; deleting partial")
        // A 200 body is the whole file from byte 0, so appending it to the partial would duplicate
        // data.
        downloadFile.delete()
        existingBytes.element = 0
    }

    // Start copying - For resume requests, start from existing file size
    val startPosition = if (existingBytes.element > 0 && streamResponse.status.value == 206) {
        existingBytes.element
    } else {
        0L
    }

    val streamFileTotalBytes = when (streamResponse.status.value) {
        206 -> {
            // For a 206 Partial Content response, prefer Content-Range total if present
            val contentRange = streamResponse.headers["Content-Range"]
            val totalFromRange = contentRange?.substringAfterLast("/")?.toLongOrNull()
            // Fallback to Content-Length (which is the size of this response) plus existing bytes
            totalFromRange ?: ((streamResponse.contentLength ?: 0L) + startPosition)
        }
        else -> streamResponse.contentLength ?: fileInfo.size.toLong()
    }

    val channel = streamResponse.bodyAsChannel()

    // Use RandomAccessFile for precise control over file position
    RandomAccessFile(downloadFile, "rw").use { raf ->
        if (startPosition > 0) {
            raf.seek(startPosition)
        } else {
            // Truncation drops any old bytes past the new data's end.
            raf.setLength(0) // Truncate file
        }

        var fileBytesDownloaded = startPosition
        val buffer = ByteArray(8192)
        var consecutiveFailures = 0
        var lastProgressUpdate = 0L
        var bytesSinceProgressUpdate = 0L
        // 256 * 1024 = 262144 bytes.
        val PROGRESS_UPDATE_INTERVAL_BYTES = 256 * 1024 // update 4x per MB
        var gcCounter = 0

        // Start speed calculation from current position
        val downloadStartTime = System.currentTimeMillis()
        var speedCalculationStartTime = downloadStartTime
        // The baseline includes bytes already on disk, so speed counts only bytes received in this
        // call.
        var speedCalculationStartBytes = totalBytesDownloaded + fileBytesDownloaded
        var currentDownloadSpeed = 0L
        var estimatedTimeRemaining = 0L

        while (!channel.isClosedForRead) {
            // Ensure job is still active before attempting potentially blocking I/O
            manager.ensureBookDownloadIsActive(book.id)
            // Check if the book download has been cancelled/paused
            val currentProgress = manager._downloadProgress.value[book.id]
            // Checked before every read. Pause and cancel both end the loop with
            // CancellationException.
            if (currentProgress?.status == DownloadStatus.CANCELLED) {
                 throw CancellationException("Download cancelled by user")
            }
            if (currentProgress?.status == DownloadStatus.PAUSED) {
                 // Pause is also signalled by throwing CancellationException
                 throw CancellationException("Download paused by user")
            }

            val bytesRead = try {
                channel.readAvailable(buffer)
            } catch (_: ClosedByteChannelException) {
                // Treat as end-of-stream
                -1
            }

            if (bytesRead == -1) {
                Napier.d("End of stream for ${fileInfo.filename}: $fileBytesDownloaded / $streamFileTotalBytes")
                break
            }
            if (bytesRead == 0) {
                // Implement a simple retry mechanism for transient host glitches
                consecutiveFailures++
                if (consecutiveFailures > 20) {
                    throw IOException("Too many consecutive read failures ($consecutiveFailures)")
                }
                // Backoff is 100 ms for failures 1-4, 200 ms for 5-9, and 500 ms at 20. The 21st
                // consecutive empty read throws.
                delay(min(100L * (consecutiveFailures / 5 + 1), 2_000L))
                continue
            }

            // Only empty reads in an unbroken run count toward the limit.
            consecutiveFailures = 0
            raf.write(buffer, 0, bytesRead)

            // fsync every 128 writes, starting with the first one
            if (gcCounter % 128 == 0) {
                // Syncs on writes 1, 129, 257 and so on. With 8192-byte reads, that is at most 1
                // MiB between syncs.
                raf.fd.sync()
            }
            fileBytesDownloaded += bytesRead
            bytesSinceProgressUpdate += bytesRead
            gcCounter++

            // Update progress periodically based on time and bytes
            val nowMillis = System.currentTimeMillis()
            val shouldUpdateProgressByBytes = bytesSinceProgressUpdate >= PROGRESS_UPDATE_INTERVAL_BYTES
            // lastProgressUpdate of 0 makes the first written chunk always report progress.
            val shouldUpdateProgressByTime = lastProgressUpdate == 0L || (nowMillis - lastProgressUpdate) > 1000

            if (!shouldUpdateProgressByTime && !shouldUpdateProgressByBytes) continue

            lastProgressUpdate = nowMillis
            bytesSinceProgressUpdate = 0

            val currentTotalBytes = totalBytesDownloaded + fileBytesDownloaded
            // A zero totalSize reports 0 instead of dividing by zero.
            val overallProgress = if (totalSize > 0) currentTotalBytes.toFloat() / totalSize else 0f

            // Calculate download speed and ETA periodically on actual network bytes
            val currentTime = nowMillis
            val timeSinceSpeedCalc = currentTime - speedCalculationStartTime
            if (timeSinceSpeedCalc > 0) {
                val bytesSinceSpeedCalc = (currentTotalBytes - speedCalculationStartBytes)
                // For example, 5,000,000 bytes in 2,500 ms gives 2,000,000 B/s. With 10,000,000
                // bytes left, that is an ETA of 5 s.
                currentDownloadSpeed = (bytesSinceSpeedCalc * 1000) / timeSinceSpeedCalc // bytes per second

                val remainingBytes = totalSize - currentTotalBytes
                estimatedTimeRemaining = if (currentDownloadSpeed > 0 && remainingBytes > 0) {
                    remainingBytes / currentDownloadSpeed
                } else 0L

                // Reset speed calculation window after 30s
                if (timeSinceSpeedCalc > 30_000) {
                    speedCalculationStartTime = currentTime
                    speedCalculationStartBytes = currentTotalBytes
                }
            }

            // Get author name from book with fallback
            val authorName = book.author ?: "Unknown Author"

            manager.updateProgress(
                book.id,
                DownloadProgress(
                    bookId = book.id,
                    bookTitle = book.title,
                    bookAuthor = authorName,
                    status = DownloadStatus.DOWNLOADING,
                    progress = overallProgress,
                    downloadedBytes = currentTotalBytes,
                    totalBytes = totalSize,
                    downloadSpeed = currentDownloadSpeed,
                    estimatedTimeRemaining = estimatedTimeRemaining,
                    currentFileIndex = fileIndex,
                    totalFiles = totalFiles,
                    bookDirectory = bookDir.absolutePath
                )
            )
        }

        // Flushes the writes made since the last periodic sync before the file is closed.
        raf.fd.sync()
    }
}
