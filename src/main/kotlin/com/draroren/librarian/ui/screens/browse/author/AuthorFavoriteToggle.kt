/*
 * Wraps one author as a no-argument click callback that forwards to the view model's favorite
 * toggle.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.AuthorDto

/**
 * Toggles favorite state for the selected author.
 */
internal class AuthorFavoriteToggle(
    private val authorListViewModel: AuthorListViewModel,
    private val author: AuthorDto,
) : () -> Unit {
    override fun invoke() {
        // Sends the author's current flag, not a new one.
        authorListViewModel.toggleAuthorFavorite(author.id, author.isFavorite)
    }
}
