/*
 * Pulls one book from the server through the repository and reports any failure, whether a failed
 * Result or a thrown exception, as an error message in the view model's UI state, logging it and
 * wording it with UserErrors.message.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun LibraryViewModel.pullBookFromServerWork(book: Book) {
    try {
        Napier.i("Pulling ${book.title} from server", tag = "LibraryViewModel")
        bookRepository.pullBookFromServer(book.id)
            .onFailure { error ->
                val msg = UserErrors.message(error)
                Napier.w("Failed to pull ${book.title} from server: $msg", tag = "LibraryViewModel")
                // A failed Result reaches the UI here; exceptions thrown here are logged below
                // and also reported through uiState.
                _uiState.value = _uiState.value.copy(error = "Failed to pull from server: $msg")
            }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of having its cancellation shown
        // as a pull error.
        if (e is CancellationException) throw e
        Napier.e("Error pulling from server: ${e.message}", tag = "LibraryViewModel", throwable = e)
        _uiState.value = _uiState.value.copy(error = "Failed to pull from server: ${UserErrors.message(e)}")
    }
}
