package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.isActiveTransfer
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

/**
 * Resume or start a download with aggressive queue management.
 * Ensures only one download runs at a time, pausing all others.
 */
internal suspend fun DesktopDownloadManager.resumeDownloadBody(bookId: Int): Result<Unit> {
        Napier.d("Resuming download for book $bookId")

        // Later updates copy from this snapshot, not from a fresh read.
        val current = _downloadProgress.value[bookId]
        if (current == null) {
            return Result.failure(IllegalArgumentException("Download not found"))
        }
        // Returns early, before any reordering or pausing, so repeated calls leave the other
        // downloads untouched.
        if (isDownloadStartingOrRunning(bookId)) {
            Napier.i("Download for book $bookId is already starting or running")
            return Result.success(Unit)
        }

        // Move to front of queue
        moveDownloadToFront(bookId)

        // Pause all other downloads and clean up their state
        synchronizedDownloadJobs { jobs ->
            jobs.filterKeys { it != bookId }.forEach { (otherBookId, job) ->
                val otherProgress = _downloadProgress.value[otherBookId]
                if (otherProgress != null && isActiveTransfer(otherProgress.status)) {
                    updateProgress(
                        otherBookId,
                        otherProgress.copy(
                            status = DownloadStatus.PAUSED,
                            speedBytesPerSecond = 0L,
                            etaSeconds = 0L,
                            error = null
                        )
                    )
                }
                // Every other job is cancelled, but only active transfers are marked PAUSED, so
                // finished or failed entries keep their status.
                job.cancel()
            }

            // Drop every job except the one being resumed
            jobs.entries.removeAll { it.key != bookId }
            // No other job remains, so no other book is still the active download.
            activeDownloadBookId = null
        }

        // A missing book returns failure from inside the try without the FAILED update, after the
        // others were already paused.
        return try {
            // Fetch the book
            val book = requestedDownloads[bookId]
                ?: bookRepository.getBook(bookId).getOrNull()
                ?: return Result.failure(IllegalStateException("Book $bookId not found"))

            // Reset status, transfer stats and error
            updateProgress(
                bookId,
                current.copy(
                    status = DownloadStatus.QUEUED,
                    speedBytesPerSecond = 0L,
                    etaSeconds = 0L,
                    error = null
                )
            )

            // Start the download
            startDownload(book)
        } catch (e: Exception) {
            Napier.e("Failed to resume download for book $bookId: ${e.message}")
            updateProgress(
                bookId,
                current.copy(
                    status = DownloadStatus.FAILED,
                    error = UserErrors.message(e)
                )
            )
            Result.failure(e)
        }
    }
