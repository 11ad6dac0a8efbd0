/*
 * Asks the library view model to unsplit a book, shows the outcome in a snackbar, and refreshes
 * the file view only when the Result is a success.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

internal suspend fun undoSplitBookAndRefresh(
    libraryViewModel: LibraryViewModel,
    book: Book,
    snackbarHostState: SnackbarHostState,
    undoSplitSuccessMsg: String,
    fileVm: FileLibraryViewModel
) {
    // Only one branch of this chain runs; a failure fills the library_undo_split_error string with
    // the message UserErrors builds from the throwable.
    libraryViewModel.unsplitBook(book)
        .onFailure { t ->
            snackbarHostState.showSnackbar(getString("library_undo_split_error", UserErrors.message(t)))
        }
        .onSuccess {
            // Report success, then reload the file view.
            snackbarHostState.showSnackbar(undoSplitSuccessMsg)
            // Runs only after the success snackbar has been dismissed, because showSnackbar
            // suspends until then.
            fileVm.refresh()
        }
}
