/*
 * Shows the library_cover_saved message with the book's title; showSnackbar suspends the caller
 * until the snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun showCoverSavedSnackbar(
    snackbarHostState: SnackbarHostState,
    book: Book,
) {
    snackbarHostState.showSnackbar(
        getString("library_cover_saved", book.title),
    )
}
