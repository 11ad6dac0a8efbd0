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
                    title = updatedBook.title,
                    author = updatedBook.author.orEmpty(),
                    narrator = updatedBook.narrator.orEmpty(),
                    series = updatedBook.series.orEmpty(),
                    seriesNumber = updatedBook.seriesNumber.orEmpty(),
                    description = updatedBook.description.orEmpty(),
                    genres = updatedBook.genres
                )
                snackbarHostState.showSnackbar("Saved local edits")
            }
        }
    }
}
