/*
 * Draws the favorites row at a given index as a SeriesCard, sending clicks to navigation for that
 * series' book list and favorite toggles to FavoritesViewModel.
 */
package com.draroren.librarian.ui.screens.browse.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.components.SeriesCard
import com.draroren.librarian.ui.navigation.Screen

/** Content lambda for series favorites items. */
class SeriesItemContent(
    private val items: List<Any>,
    private val navController: NavController,
    private val favoritesViewModel: FavoritesViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val series = items[index] as SeriesDto
        // The toggle sends the series id along with the isFavorite flag this row's SeriesDto held
        // when the card was drawn.
        SeriesCard(
            series = series,
            onClick = { navController.navigate(Screen.bookList(series.id, series.name)) },
            onToggleFavorite = { favoritesViewModel.toggleSeriesFavorite(series.id, series.isFavorite) },
        )
    }
}
