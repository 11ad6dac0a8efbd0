/*
 * Shows a snackbar naming the book whose remote match was dismissed, using inline text, not a
 * string resource.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.model.Book

internal suspend fun showDismissedRemoteMatchSnackbar(
    snackbarHostState: SnackbarHostState,
    book: Book
) {
    snackbarHostState.showSnackbar("Dismissed remote match for '${book.title}'")
}
