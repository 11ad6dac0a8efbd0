/*
 * Draws the favorites row at a given index as an AuthorCard, sending clicks to navigation for that
 * author's series and favorite toggles to FavoritesViewModel.
 */
package com.draroren.librarian.ui.screens.browse.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.ui.components.AuthorCard
import com.draroren.librarian.ui.navigation.Screen

/** Content lambda for author favorites items. */
class AuthorItemContent(
    private val items: List<Any>,
    private val navController: NavController,
    private val favoritesViewModel: FavoritesViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: index lies within items and that entry is an AuthorDto; otherwise the
        // lookup or the cast throws before any card is drawn.
        val author = items[index] as AuthorDto
        AuthorCard(
            author = author,
            onClick = { navController.navigate(Screen.seriesByAuthor(author.id, author.name)) },
            onToggleFavorite = { favoritesViewModel.toggleAuthorFavorite(author.id, author.isFavorite) },
        )
    }
}
