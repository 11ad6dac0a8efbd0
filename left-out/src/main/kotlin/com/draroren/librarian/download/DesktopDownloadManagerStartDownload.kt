/*
 * Starts a book download: it rejects a second start for a book already starting or running,
 * records the request, checks the library directory and free disk space, and publishes a first
 * progress entry. It then either leaves the book queued or launches a job that takes the single
 * active slot from any other running job. The set startingDownloadBookIds is changed only inside
 * synchronizedDownloadJobs, and it marks a book from the duplicate check until the book is queued,
 * fails or its job ends. The job's catch and finally blocks turn pause and cancel requests into
 * PAUSED, QUEUED or removed progress, then free the slot and call startNextQueuedDownload.
 */
package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Returns success when the book is queued, started, or already starting or running. Transfer
 * errors inside the launched job show up only as FAILED progress, never in this Result.
 */
internal suspend fun DesktopDownloadManager.startDownloadBody(
    book: Book,
    activateNow: Boolean
): Result<Unit> {
    return try {
        // The check and the add run in one synchronized block, so two calls for the same book
        // cannot both pass. A completed job still in the map does not block a restart.
        val alreadyStartingOrRunning = synchronizedDownloadJobs {
            if (startingDownloadBookIds.contains(book.id) ||
                this[book.id]?.isCompleted == false
            ) {
                true
            } else {
                startingDownloadBookIds.add(book.id)
                false
            }
        }
        if (alreadyStartingOrRunning) {
            Napier.i("Download for book ${book.id} is already starting or running")
            return Result.success(Unit)
        }

        ensureDownloadQueueOrder(book.id)
        requestedDownloads[book.id] = book

        // Read before the new entry overwrites it, so a resumed download keeps its earlier
        // progress, byte count and known total.
        val existingProgress = _downloadProgress.value[book.id]

        val settings = settingsManager.getSettings().first()
        val downloadDirPath = settings.localLibraryPath
        if (downloadDirPath.isBlank()) {
            val message = "No download directory configured in settings"
            Napier.e(message)
            updateProgress(
                book.id,
                DownloadProgress(
                    bookId = book.id,
                    title = book.title,
                    author = book.author ?: "Unknown Author",
                    status = DownloadStatus.FAILED,
                    error = UserErrors.forKind(UserErrorKind.STORAGE_PERMISSION, message)
                )
            )
            // Each early return must drop the id from startingDownloadBookIds, or every later
            // start for this book would be treated as already running.
            synchronizedDownloadJobs { startingDownloadBookIds.remove(book.id) }
            return Result.failure(IllegalStateException(message))
        }

        val downloadDir = File(downloadDirPath)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // Build the per-book directory inside the download directory
        val bookFolderPath = buildBookDirectoryName(book)
        val bookDir = File(downloadDir, bookFolderPath)

        // Check available disk space before starting the download.
        // Require at least 2x the estimated file size.
        val estimatedSize = book.fileSize ?: 0L
        // An unknown or zero size skips the check. For example, a 300 MB book needs at least 600
        // MB usable; if the file store query throws, usable space counts as 0 and the start fails
        // as storage full.
        if (estimatedSize > 0) {
            val usableSpace = try {
                Files.getFileStore(downloadDir.toPath()).usableSpace
            } catch (_: Exception) {
                0L
            }
            if (usableSpace < estimatedSize * 2) {
                val message = "Insufficient disk space: ${formatBytes(usableSpace)} free, " +
                    "~${formatBytes(estimatedSize)} needed"
                Napier.w(message)
                updateProgress(
                    book.id,
                    DownloadProgress(
                        bookId = book.id,
                        title = book.title,
                        author = book.author ?: "Unknown Author",
                        status = DownloadStatus.FAILED,
                        error = UserErrors.forKind(UserErrorKind.STORAGE_FULL, message)
                    )
                )
                synchronizedDownloadJobs { startingDownloadBookIds.remove(book.id) }
                return Result.failure(IllegalStateException(message))
            }
        }

        // The total prefers a positive earlier total, then book.fileSize, then 0. For example, an
        // earlier total of 0 with fileSize 5000 gives 5000.
        updateProgress(
            book.id,
            DownloadProgress(
                bookId = book.id,
                title = book.title,
                author = book.author ?: "Unknown Author",
                status = if (activateNow) DownloadStatus.PREPARING else DownloadStatus.QUEUED,
                progress = existingProgress?.progress ?: 0f,
                bytesDownloaded = existingProgress?.bytesDownloaded ?: 0L,
                totalBytes = existingProgress?.totalBytes?.takeIf { it > 0L } ?: book.fileSize ?: 0L,
                downloadPath = bookDir.absolutePath
            )
        )

        // A queued book gets no job here, only a QUEUED progress entry.
        if (!activateNow) {
            synchronizedDownloadJobs { startingDownloadBookIds.remove(book.id) }
            return Result.success(Unit)
        }

        // Started lazily so it is in the job map and holds the active slot before it runs.
        // Otherwise a job that ended at once could run its finally block before being registered,
        // leaving a finished job stored as active.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                downloadBook(book, bookDir)
            } catch (e: CancellationException) {
                // A missing pauseRequests entry falls back to pauseRequestedBookIds. A pause wins
                // over any cancel intent.
                val pausePartial = pauseRequests.remove(book.id)
                    ?: pauseRequestedBookIds.contains(book.id)
                val cancelIntent = cancellationIntents.remove(book.id)
                val existingProgress = _downloadProgress.value[book.id]

                when {
                    pausePartial && existingProgress != null -> {
                        Napier.i("Download for book ${book.id} was paused cooperatively")
                        updateProgress(book.id, existingProgress.copy(status = DownloadStatus.PAUSED))
                    }
                    pausePartial -> Napier.i("Download for book ${book.id} paused but unavailable progress entry not found")
                    cancelIntent != null -> {
                        Napier.i("Download for book ${book.id} ${cancelIntent.name.lowercase()} cooperatively")
                        // A QUEUED intent is set when another start preempts this job, so the
                        // entry stays as QUEUED for a later resume. Any other intent drops the
                        // entry.
                        if (cancelIntent == DownloadStatus.QUEUED && existingProgress != null) {
                            updateProgress(book.id, existingProgress.copy(status = DownloadStatus.QUEUED))
                        } else {
                            removeProgress(book.id)
                        }
                    }
                    else -> {
                        Napier.i("Download for book ${book.id} canceled cooperatively")
                        removeProgress(book.id)
                    }
                }

                // Rethrown so the coroutine still ends as cancelled.
                throw e
            } catch (e: Exception) {
                Napier.e("Error downloading book ${book.id}: ${e.message}", e)
                // Other errors become FAILED, keeping the earlier downloadPath, and are not
                // rethrown.
                val existingProgress = _downloadProgress.value[book.id]
                updateProgress(
                    book.id,
                    DownloadProgress(
                        bookId = book.id,
                        title = book.title,
                        author = book.author ?: "Unknown Author",
                        status = DownloadStatus.FAILED,
                        error = UserErrors.forThrowable(
                            e,
                            fallbackKind = UserErrorKind.DOWNLOAD_TRANSFER
                        ),
                        downloadPath = existingProgress?.downloadPath
                    )
                )
            } finally {
                // On the cancellation path the catch block has already removed both entries, so
                // here they are set only when the job ended in another way.
                val pausePartial = pauseRequests.remove(book.id) == true
                val cancelIntent = cancellationIntents.remove(book.id)
                synchronizedDownloadJobs {
                    if (pausePartial && this[book.id]?.isCancelled == true) {
                        removeQueuedDownload(book.id)
                    } else if (cancelIntent == DownloadStatus.CANCELED) {
                        removeQueuedDownload(book.id)
                    }
                    startingDownloadBookIds.remove(book.id)
                    remove(book.id)
                    // Cleared only if the slot still names this book, since a preempting start may
                    // already have set another id.
                    if (activeDownloadBookId == book.id) {
                        activeDownloadBookId = null
                    }
                }
                // Called after the synchronized block has been left.
                startNextQueuedDownload()
            }
        }
        // Take over the active slot and send every other running job back to the queue
        val preemptedJobs = synchronizedDownloadJobs {
            // Copied with toMap before the loop removes keys from the live map.
            val others = this
                .filterKeys { it != book.id }
                .toMap()
            others.keys.forEach { bookId ->
                remove(bookId)
                cancellationIntents[bookId] = DownloadStatus.QUEUED
            }
            this[book.id] = job
            activeDownloadBookId = book.id
            others
        }
        // Status and cancel happen outside the lock. Each preempted job's catch block reads the
        // QUEUED intent, and its finally block does not clear the slot because the slot now names
        // this book.
        preemptedJobs.forEach { (bookId, preempted) ->
            _downloadProgress.value[bookId]?.let { progress ->
                updateProgress(bookId, progress.copy(status = DownloadStatus.QUEUED))
            }
            preempted.cancel()
        }
        // Runs only once the job is registered and the other jobs have been asked to cancel.
        job.start()

        Result.success(Unit)
    } catch (e: Exception) {
        Napier.e("Exception starting download for book ${book.id}: ${e.message}", e)
        // Any exception before launch also frees the book's starting mark.
        synchronizedDownloadJobs { startingDownloadBookIds.remove(book.id) }
        Result.failure(e)
    }
}
