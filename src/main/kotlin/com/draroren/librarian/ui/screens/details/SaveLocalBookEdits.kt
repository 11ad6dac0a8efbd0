/*
 * Saves edits to a book through the details view model, then, only if that save succeeds, either
 * records them as pending contribution edits or only reports a local save.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun saveLocalBookEdits(
    viewModel: BookDetailsViewModel,
    updatedBook: Book,
    book: Book,
    pendingContributionsManager: PendingContributionsManager,
    snackbarHostState: SnackbarHostState
) {
    val saveResult = viewModel.saveLocalEdits(updatedBook)
    // On a failed save nothing else happens: no pending edits are recorded and no snackbar is
    // shown.
    if (saveResult.isSuccess) {
        // A book with no apiId gets only the saved-locally message and nothing is handed to the
        // contributions manager.
        when (book.apiId) {
            null -> snackbarHostState.showSnackbar(getString("book_details_edit_saved_locally_snackbar"))
            else -> {
                // Nullable fields become empty strings here, so a missing author is passed as ""
                // rather than null.
                pendingContributionsManager.saveLocalEdits(
                    book = book,
                    newTitle = updatedBook.title,
                    newAuthor = updatedBook.author.orEmpty(),
                    newNarrator = updatedBook.narrator.orEmpty(),
                    newSeries = updatedBook.series.orEmpty(),
                    newSeriesNumber = updatedBook.seriesNumber.orEmpty(),
                    newDescription = updatedBook.description.orEmpty(),
                    newGenres = updatedBook.genres
                )
                snackbarHostState.showSnackbar(getString("book_details_local_edits_saved"))
            }
        }
    }
}
