/*
 * Draws one author row: casts the indexed item to an author, remembers its click and favorite
 * callbacks, and passes them to the card.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.ui.components.AuthorCard

/**
 * Renders a single author list item.
 */
internal class AuthorListItemContent(
    private val items: List<Any?>,
    private val navController: NavController,
    private val authorListViewModel: AuthorListViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Fails with a cast error unless the item is an AuthorDto.
        val author = items[index] as AuthorDto
        // Remembered per author so recomposition reuses the same callback objects.
        val onClick = remember(navController, author) {
            AuthorSeriesClick(navController, author)
        }
        val onFavoriteClick = remember(authorListViewModel, author) {
            AuthorFavoriteToggle(authorListViewModel, author)
        }
        AuthorCard(
            author = author,
            onClick = onClick,
            onFavoriteClick = onFavoriteClick,
        )
    }
}
