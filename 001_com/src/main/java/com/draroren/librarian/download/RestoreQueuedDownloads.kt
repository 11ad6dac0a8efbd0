package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadProgress

import io.github.aakira.napier.Napier

/**
 * Restore a persisted download queue by resuming the first entry of [ordered]
 * whose book can be resolved.
 */
internal suspend fun DesktopDownloadManager.restoreQueuedDownloads(ordered: List<DownloadProgress>) {
    // Resume the persisted head of the queue. If the first entry cannot be
    // resolved, fall through to the next entry rather than abandoning the whole
    // queue.
    for (queued in ordered) {
        // A book already held in requestedDownloads is used first; the repository is asked only on
        // a miss, and a failed lookup counts as unresolved.
        val queuedBook = requestedDownloads[queued.bookId]
            ?: bookRepository.getBook(queued.bookId).getOrNull()
        if (queuedBook != null) {
            startDownload(queuedBook)
            // Only the first resolvable entry is started. An empty list or no resolvable entry
            // starts nothing.
            return
        }
        Napier.w("Could not fetch book ${queued.bookId} for resume, trying next in queue")
    }
}
