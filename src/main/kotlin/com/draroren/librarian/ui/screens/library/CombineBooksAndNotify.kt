/*
 * Asks the view model to merge the given books under the supplied title, author and series fields,
 * then reports the result in a snackbar. On success it refreshes the file view model and leaves
 * selection mode; on failure it only shows the error text, so the selection stays as it was.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

internal suspend fun combineBooksAndNotify(
    libraryViewModel: LibraryViewModel,
    booksToCombine: List<Book>,
    title: String,
    author: String,
    series: String,
    seriesNumber: String,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    fileVm: FileLibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>
) {
    val result = libraryViewModel.combineBooks(booksToCombine, title, author, series, seriesNumber)

    result.onSuccess { combinedBook ->
        snackbarHostState.showSnackbar(getString("library_combine_success", booksToCombine.size, combinedBook.title))
        // showSnackbar suspends until the snackbar is dismissed, so the refresh and the selection
        // reset run only after the success message goes away.
        fileVm.refresh()
        clearSelection(isSelectionMode, selectedBookIds)
    }.onFailure { error ->
        snackbarHostState.showSnackbar(getString("library_combine_error", UserErrors.message(error)))
    }
}
