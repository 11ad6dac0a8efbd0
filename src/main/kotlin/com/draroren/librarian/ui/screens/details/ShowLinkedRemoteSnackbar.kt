/*
 * Shows a snackbar with a hard-coded English message quoting the book's title for a remote link.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.model.Book

private suspend fun showLinkedRemoteSnackbar(snackbarHostState: SnackbarHostState, book: Book) {
    snackbarHostState.showSnackbar("Linked '${book.title}' to remote book")
}
