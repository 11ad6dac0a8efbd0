package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import io.github.aakira.napier.Napier

/**
 * Update book reading status and queue sync events for the change.
 */
internal suspend fun LibraryViewModel.updateBookStatus(book: Book, newStatus: BookStatus) {
    var saved = false
    try {
        Napier.i("Updating status for ${book.title} to $newStatus", tag = "LibraryViewModel")
        
        // Update locally immediately for responsive UI
        val updatedBook = book.copy(
            status = newStatus,
            isFinished = newStatus == BookStatus.Finished,
            positionMs = when (newStatus) {
                // Resetting to NotStarted rewinds to the start; other statuses keep the current
                // position.
                BookStatus.NotStarted -> 0L
                else -> book.positionMs
            }
        )
        
        // Update UI state immediately
        _uiState.value = _uiState.value.copy(
            books = _uiState.value.books.map {
                if (it.id == book.id) updatedBook else it
            }
        )
        
        // Update local database
        val updateResult = bookRepository.updateFromServer(updatedBook)
        // On failure nothing is queued for sync.
        if (updateResult.isFailure) {
            Napier.w("Failed to update status for ${book.title}: ${updateResult.exceptionOrNull()?.message}", tag = "LibraryViewModel")
            // Revert UI state on failure, only if it still shows the optimistic status
            val revertedState = _uiState.value
            // Revert only while the optimistic status is still shown, so a newer change to this
            // book is not overwritten.
            if (revertedState.books.any { it.id == book.id && it.status == newStatus }) {
                _uiState.value = revertedState.copy(
                    books = revertedState.books.map {
                        if (it.id == book.id) book else it
                    }
                )
            }
            return
        }
        
        saved = true
        Napier.i("Successfully updated status for ${book.title} to $newStatus", tag = "LibraryViewModel")
        // The book's librarian.json gets the new progress too: a rescan of its folder rebuilds the status from there.
        book.contentPath?.let { metadataService.updateProgress(it, updatedBook.positionMs, book.currentChapterIndex, updatedBook.isFinished) }
        
        // Queue sync events based on status change
        val apiId = book.apiId ?: book.id
        // Events are queued only for real transitions: start from NotStarted, unmark only from
        // Finished; marking Finished always queues.
        when (newStatus) {
            BookStatus.Reading -> {
                if (book.status == BookStatus.NotStarted) {
                    eventSyncManager.queueBookStart(apiId, updatedBook.positionMs, book.contentPath, book)
                }
            }
            BookStatus.Finished -> {
                eventSyncManager.queueBookMarkComplete(apiId, updatedBook.positionMs, book.contentPath, book)
            }
            BookStatus.NotStarted -> {
                if (book.status == BookStatus.Finished) {
                    eventSyncManager.queueBookUnmarkComplete(apiId, updatedBook.positionMs, book.contentPath, book)
                }
            }
        }
        
    } catch (e: Exception) {
        // Like the failure branch, this reverts only while the optimistic status is still shown,
        // and never after a successful database write.
        Napier.e("Error updating book status: ${e.message}", throwable = e, tag = "LibraryViewModel")
        // Revert UI state on error
        val currentState = _uiState.value
        if (!saved && currentState.books.any { it.id == book.id && it.status == newStatus }) {
            _uiState.value = currentState.copy(
                books = currentState.books.map {
                    if (it.id == book.id) book else it
                }
            )
        }
    }
}
