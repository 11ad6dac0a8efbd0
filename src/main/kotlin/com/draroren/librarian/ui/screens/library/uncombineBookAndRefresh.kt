/*
 * Asks the library view model to uncombine a book and reports the returned Result in a snackbar;
 * only a successful result goes on to refresh the file view.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

internal suspend fun uncombineBookAndRefresh(
    libraryViewModel: LibraryViewModel,
    book: Book,
    snackbarHostState: SnackbarHostState,
    uncombineSuccessMsg: String,
    fileVm: FileLibraryViewModel
) {
    // onFailure hands the same Result on to onSuccess, so exactly one of the two blocks runs for
    // any outcome.
    libraryViewModel.uncombineBook(book)
        .onFailure { t ->
            snackbarHostState.showSnackbar(getString("library_uncombine_error", UserErrors.message(t)))
        }
        .onSuccess {
            // Report success, then reload the file view.
            snackbarHostState.showSnackbar(uncombineSuccessMsg)
            // showSnackbar suspends until the snackbar is dismissed, so this refresh waits for
            // that.
            fileVm.refresh()
        }
}
