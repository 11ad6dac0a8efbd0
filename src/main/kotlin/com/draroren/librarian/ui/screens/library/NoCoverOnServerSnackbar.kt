/*
 * Shows the library_no_cover_on_server message with the book's title and suspends until the
 * snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun showNoCoverOnServerSnackbar(
    snackbarHostState: SnackbarHostState,
    book: Book,
) {
    snackbarHostState.showSnackbar(
        getString("library_no_cover_on_server", book.title),
    )
}
