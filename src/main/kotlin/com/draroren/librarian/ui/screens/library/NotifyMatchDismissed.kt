/*
 * Shows the library_dismissed_match message with the book's title in a snackbar, suspending the
 * caller until the snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun notifyMatchDismissed(
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    book: Book
) {
    snackbarHostState.showSnackbar(getString("library_dismissed_match", book.title))
}
