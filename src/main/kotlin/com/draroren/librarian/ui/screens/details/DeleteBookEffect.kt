/*
 * Deletes a book through the library view model; on success it navigates back, otherwise it shows
 * an error message in a snackbar.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.util.UserErrors

suspend fun deleteBookEffect(
    libraryViewModel: LibraryViewModel,
    book: Book,
    onBackClick: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    val result = libraryViewModel.deleteBook(book.id)
    if (result.isSuccess) {
        onBackClick()
    } else {
        // UserErrors turns the failure's exception into text for the user.
        val message = UserErrors.message(result.exceptionOrNull())
        snackbarHostState.showSnackbar(message)
    }
}
