package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

/**
 * Start download (if not downloaded) and load the book so the player UI can show.
 */
internal suspend fun PlayerViewModel.continueWithBookImpl(book: Book) {
    if (!book.isDownloaded) {
        try {
            downloadManager.startDownload(book)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops rather than having it logged
            // as a failure.
            throw e
        } catch (e: Exception) {
            Napier.e("continueWithBook: startDownload failed for book ${book.id}", e, tag = "PlayerVM")
        }
    }
    // The book is loaded even if the download failed to start.
    loadBookById(book.id, autoPlay = true)
}
