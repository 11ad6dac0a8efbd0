package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

/**
 * Uses the same message key as notifyLinkedBook, so both show identical text.
 */
internal suspend fun notifyLinkedBookCopy(
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    book: Book
) {
    snackbarHostState.showSnackbar(getString("library_linked_book", book.title))
}
