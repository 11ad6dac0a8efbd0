/*
 * Downloads one book's audio files into bookDir, reporting through the manager's progress map, and
 * imports the result into the library. It resolves a lightweight manifest first, loads the full
 * manifest in the background and passes it to every per-file download. Files are fetched one at a
 * time, then the cover, then the library import, and each step is published as a progress update
 * or phase. Shared bookkeeping on the manager is changed only inside synchronizedDownloadJobs. The
 * finally block frees this book's slot and starts the next waiting download whether the run
 * succeeded, failed or was cancelled.
 */
package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadPhase
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.download.isAudioManifestFile
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Runs the full download loop for a single book in its own coroutine. Fetches the manifest,
 * downloads each audio file to disk, downloads the cover, imports the book into the library, and
 * updates the download progress throughout. Handles cancellation and failure, ensuring the
 * active download slot is always released.
 */
internal suspend fun CoroutineScope.runBookDownload(
    manager: DesktopDownloadManager,
    book: Book,
    bookDir: File
) {
    val bookId = book.id
    val bookTitle = book.title
    val authorName = book.author ?: "Unknown Author"

    try {
        val manifest = try {
            manager.downloadManifestResolver.resolveLightweight(book)
        } catch (e: Exception) {
            // Cancellation is rethrown unchanged; wrapping it in a plain Exception would make the
            // outer handler report a cancelled download as FAILED.
            if (e is CancellationException) throw e
            Napier.e("Failed to get download manifest for book ${book.id}", e)
            throw Exception("Failed to get download manifest: ${e.message}")
        }
        // The full manifest loads in the manager's scope while files download; a loadFull failure
        // is stored in the Deferred and rethrown by getOrThrow only where that Deferred is
        // awaited.
        val manifestCache = manager.FullManifest(book, manager.scope.async {
            manager.downloadManifestResolver.loadFull(book).getOrThrow()
        })

        // Two separate checks give distinct messages for an empty manifest and a manifest with no
        // audio; either message reaches the user through UserErrors.message below.
        if (manifest.files.isEmpty()) {
            throw Exception("No downloadable files found for book ${book.title}")
        }

        val audioFiles = manifest.files.filter { it.isAudioManifestFile() }
        if (audioFiles.isEmpty()) {
            throw Exception("No audio files available for book: ${book.title}")
        }
        val totalAudioFiles = audioFiles.size

        // Ensure book directory exists
        if (!bookDir.exists()) {
            // Only a directory this run actually created is recorded as fresh; an existing
            // directory is not. The entry is removed only after a successful run, so it remains
            // after a failure.
            val created = bookDir.mkdirs()
            if (created) {
                manager.synchronizedDownloadJobs { manager.freshDownloadDirectories.add(book.id) }
            }
        }

        manager.writeInitialLibrarianJson(book, bookDir)

        // Initial progress
        manager.updateProgress(
            bookId,
            DownloadProgress(
                bookId = bookId,
                bookTitle = bookTitle,
                authorName = authorName,
                status = DownloadStatus.DOWNLOADING,
                progress = 0f,
                downloadedSize = 0L,
                totalSize = manifest.totalSize,
                completedFileCount = 0,
                totalFiles = totalAudioFiles,
                downloadPath = bookDir.absolutePath
            )
        )
        manager.persistDownloadProgress(book, manifest, bookDir)

        // Download each audio file sequentially to disk
        var totalDownloadedBytes = 0L
        var downloadedFiles = 0
        val completedFilePaths = mutableListOf<String>()

        // Cancellation is checked between files, so a file already downloading is not stopped by
        // this check.
        for ((index, fileInfo) in audioFiles.withIndex()) {
            // Check if coroutine is still active (cancelled jobs stop here)
            ensureActive()

            val result = manager.downloadSingleFile(
                book, fileInfo, bookDir, index, totalAudioFiles, totalDownloadedBytes, manifest.totalSize, manifestCache
            )

            if (result.isSuccess) {
                // A success that carries a null path still counts toward the byte and file totals
                // but is not listed in completedFiles.
                result.getOrNull()?.let { completedFilePaths.add(it) }
                // Progress adds the manifest's declared file size, not the bytes written. With
                // totalSize 200 and files of 50 and 150, progress is 0.25 after the first file and
                // 1.0 after the second.
                totalDownloadedBytes += fileInfo.size
                downloadedFiles++

                manager.updateProgress(
                    bookId,
                    DownloadProgress(
                        bookId = bookId,
                        bookTitle = bookTitle,
                        authorName = authorName,
                        status = DownloadStatus.DOWNLOADING,
                        progress = if (manifest.totalSize > 0) {
                            // A zero totalSize would divide by zero, so progress stays at 0f until
                            // the completion update sets 1f.
                            totalDownloadedBytes.toFloat() / manifest.totalSize
                        } else 0f,
                        downloadedSize = totalDownloadedBytes,
                        totalSize = manifest.totalSize,
                        completedFiles = completedFilePaths.toList(),
                        totalFiles = totalAudioFiles,
                        completedFileCount = downloadedFiles,
                        downloadPath = bookDir.absolutePath
                    )
                )
            } else {
                val error = result.exceptionOrNull()
                if (error is CancellationException) throw error
                // A failed result without an exception still ends the run, with a message naming
                // the file.
                throw error ?: Exception("Download failed for ${fileInfo.filename}")
            }
        }

        // Save details phase
        manager.setPhase(book.id, DownloadPhase.SAVING_DETAILS)
        manager.downloadCover(book, bookDir)

        // Import into library
        val localPath = bookDir.absolutePath
        // This copy, marked as downloaded with its local path, is both imported and later sent to
        // event sync.
        val downloadedBook = book.copy(isDownloaded = true, localPath = localPath)
        manager.setPhase(book.id, DownloadPhase.ADDING_TO_LIBRARY)
        val importResult = manager.bookRepository.scanAndImportBook(book.id, localPath, downloadedBook)
        importResult.exceptionOrNull()?.let { error ->
            Napier.e("Import of downloaded book ${book.id} at ${bookDir.absolutePath} failed", error)
            // The import error becomes an IllegalStateException with a localized message, and the
            // generic handler below records it as FAILED.
            throw IllegalStateException(getString("download_import_failed"), error)
        }

        // Completed
        manager.updateProgress(
            bookId,
            DownloadProgress(
                bookId = bookId,
                bookTitle = bookTitle,
                authorName = authorName,
                status = DownloadStatus.COMPLETED,
                progress = 1f,
                downloadedSize = manifest.totalSize,
                totalSize = manifest.totalSize,
                completedFiles = completedFilePaths.toList(),
                totalFiles = totalAudioFiles,
                completedFileCount = downloadedFiles,
                downloadPath = bookDir.absolutePath
            )
        )

        // Persisted resume state is cleared only after COMPLETED has been published.
        manager.clearPersistedDownload(book.id)
        manager.synchronizedDownloadJobs { manager.freshDownloadDirectories.remove(book.id) }
        manager.eventSyncManager?.queueDownloadComplete(bookId, book = downloadedBook)
        Napier.i("Desktop download completed for: ${book.title}")

    } catch (e: CancellationException) {
        // Progress is left alone here, so the status stays whatever the cancelling code set.
        Napier.i("Download cancelled for book ${book.id}")
        throw e
    } catch (e: Exception) {
        Napier.e("Desktop download failed for ${book.title}: ${e.message}", e)

        val currentProgress = manager._downloadProgress.value[book.id]
        // Checksum-unavailable failures get their own translatable message.
        val errorMessage = when (e) {
            is DesktopDownloadManager.ChecksumUnavailableException ->
                getString("download_verification_unavailable")
            else -> UserErrors.message(e)
        }
        // A status already set to CANCELLED or PAUSED is kept. When no progress exists yet, such
        // as after a manifest failure, a new FAILED entry is created from the book fields.
        if (currentProgress?.status != DownloadStatus.CANCELLED && currentProgress?.status != DownloadStatus.PAUSED) {
            manager.updateProgress(
                bookId,
                currentProgress?.copy(
                    status = DownloadStatus.FAILED,
                    errorMessage = errorMessage,
                ) ?: DownloadProgress(
                    bookId = bookId,
                    bookTitle = bookTitle,
                    authorName = authorName,
                    status = DownloadStatus.FAILED,
                    errorMessage = errorMessage
                )
            )
        }
    } finally {
        // Single atomic check-and-remove so the cancellation intent is read and removed together.
        val intendedStatus = manager.synchronizedDownloadJobs {
            // Only remove if this is *our* job; a superseding download may have replaced the entry.
            if (this[bookId] == coroutineContext[Job]) {
                remove(bookId)
            }
            manager.startingDownloadBookIds.remove(bookId)
            // Release the active slot under the same lock.
            if (manager.activeDownloadBookId == bookId) {
                manager.activeDownloadBookId = null
            }
            // Read and clear the cancellation intent under the same lock.
            manager.cancellationIntents.remove(bookId)
        }
        val finalProgress = manager._downloadProgress.value[bookId]
        // A stored intent other than CANCELLED overrides the final status. For example, an intent
        // of PAUSED over a FAILED progress rewrites the status to PAUSED.
        if (intendedStatus != null && finalProgress != null
            && finalProgress.status != intendedStatus
            && intendedStatus != DownloadStatus.CANCELLED
        ) {
            manager.updateProgress(bookId, finalProgress.copy(status = intendedStatus))
        }
        // This runs outside the lock, after the slot has been released, so the next download can
        // claim it.
        manager.startNextWaitingDownload()
    }
}
