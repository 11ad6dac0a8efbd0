/*
 * Rescans a book's directory in the background, then rereads the book and publishes it as
 * lastLoadedBook only when it differs from the current one, so an unchanged rescan leaves the UI
 * state alone.
 */
package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.viewModelScope

import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun PlayerViewModel.refreshScannedBook(book: Book, directoryPath: String) {
    viewModelScope.launch {
        try {
            bookRepository.scanAndImportBook(book.id, directoryPath, null)
            val updatedBook = bookRepository.getBook(book.id).getOrNull()
            if (updatedBook != null && updatedBook != _uiState.value.lastLoadedBook) {
                Napier.d("Updating UI with scanned book data", tag = "PlayerVM")
                _uiState.update { it.copy(lastLoadedBook = updatedBook) }
            }
        } catch (e: Exception) {
            // Failures from the scan or the reread are only logged.
            Napier.e("Background scan failed: ${e.message}", tag = "PlayerVM")
        }
    }
}
