/*
 * Fetches the author with viewModel.authorId and copies its favorite flag into the shared UI
 * state, so load must run inside a coroutine.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.util.ErrorHandler
import kotlinx.coroutines.flow.update

/**
 * Loads the author's favorite state from the repository.
 */
internal class AuthorFavoriteLoader(private val viewModel: SeriesByAuthorViewModel) {
    suspend fun load() {
        try {
            val author = viewModel.bookRepository.getAuthorById(viewModel.authorId)
            viewModel._uiState.update { it.copy(isFavorite = author.isFavorite) }
        } catch (e: Exception) {
            // Any failure leaves isFavorite unchanged.
            ErrorHandler.handleError(e)
        }
    }
}
