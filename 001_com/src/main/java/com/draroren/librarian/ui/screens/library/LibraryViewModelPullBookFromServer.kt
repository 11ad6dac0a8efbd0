package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier

internal suspend fun LibraryViewModel.pullBookFromServerWork(book: Book) {
    try {
        Napier.i("Pulling ${book.title} from server", tag = "LibraryViewModel")
        bookRepository.pullBookFromServer(book.id)
            .onFailure { error ->
                val msg = UserErrors.message(error)
                Napier.w("Failed to pull ${book.title} from server: $msg", tag = "LibraryViewModel")
                // Only a failed Result reaches the UI; exceptions thrown here are logged below
                // without touching uiState.
                _uiState.value = _uiState.value.copy(error = "Failed to pull from server: $msg")
            }
    } catch (e: Exception) {
        Napier.e("Error pulling from server: ${e.message}", tag = "LibraryViewModel", throwable = e)
    }
}
