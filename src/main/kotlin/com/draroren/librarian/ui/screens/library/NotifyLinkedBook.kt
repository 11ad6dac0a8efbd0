/*
 * Shows the library_linked_book message, filled in with the book's title, in a snackbar and
 * suspends until it is dismissed.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun notifyLinkedBook(
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    book: Book
) {
    snackbarHostState.showSnackbar(getString("library_linked_book", book.title))
}
