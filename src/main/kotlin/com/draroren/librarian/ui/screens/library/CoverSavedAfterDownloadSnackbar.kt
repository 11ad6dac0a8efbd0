/*
 * Shows the library_cover_saved message with the book's title in the given snackbar host.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun showCoverSavedAfterDownloadSnackbar(
    snackbarHostState: SnackbarHostState,
    book: Book,
) {
    // This suspends until the snackbar is dismissed, so the caller waits.
    snackbarHostState.showSnackbar(
        getString("library_cover_saved", book.title),
    )
}
