/*
 * Saves the edited book's metadata through the view model, then shows a snackbar naming the book.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun updateBookMetadataAndNotify(
    libraryViewModel: LibraryViewModel,
    updatedBook: Book,
    snackbarHostState: androidx.compose.material3.SnackbarHostState
) {
    libraryViewModel.updateBookMetadata(updatedBook)
    // This runs only after updateBookMetadata returns, and its text uses the title passed in
    // rather than one read back.
    snackbarHostState.showSnackbar(getString("library_updated_book", updatedBook.title))
}
