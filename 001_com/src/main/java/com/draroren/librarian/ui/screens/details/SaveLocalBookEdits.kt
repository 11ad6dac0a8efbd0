package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book

internal suspend fun saveLocalBookEdits(
    viewModel: BookDetailsViewModel,
    updatedBook: Book,
    book: Book,
    pendingContributionsManager: PendingContributionsManager,
    snackbarHostState: SnackbarHostState
) {
    val saveResult = viewModel.saveLocalEdits(updatedBook)
    // When the local save fails, nothing else happens: no snackbar and no pending edit recorded.
    if (saveResult.isSuccess) {
        // Only books with an apiId have their edits recorded with the contributions manager;
        // others get a local-only message.
        when (book.apiId) {
            null -> snackbarHostState.showSnackbar("Updated local metadata")
            else -> {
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
                snackbarHostState.showSnackbar("Saved local edits")
            }
        }
    }
}
