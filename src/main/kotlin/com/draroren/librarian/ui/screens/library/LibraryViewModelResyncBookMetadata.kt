/*
 * Asks bookRepository to refresh a book's metadata from its contentPath. A returned failure is
 * logged and also shown to the user through _uiState's error field, while a thrown exception is
 * only logged.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier

internal suspend fun LibraryViewModel.resyncBookMetadataWork(book: Book) {
    try {
        val contentPath = book.contentPath
        if (contentPath == null) {
            Napier.w("Book has no download path, cannot resync", tag = "LibraryViewModel")
            // A book without a contentPath is skipped with only a warning, and the UI error state
            // is left unchanged.
            return
        }

        Napier.i("Resyncing metadata for ${book.title} via BookRepository.refreshMetadata", tag = "LibraryViewModel")

        bookRepository.refreshMetadata(book.id, contentPath)
            .onFailure { error ->
                val msg = UserErrors.message(error)
                Napier.w("Failed to refresh metadata for ${book.title}: $msg", tag = "LibraryViewModel")
                _uiState.value = _uiState.value.copy(error = "Failed to resync metadata: $msg")
            }
    } catch (e: Exception) {
        Napier.e("Error resyncing metadata: ${e.message}", tag = "LibraryViewModel", throwable = e)
    }
}
