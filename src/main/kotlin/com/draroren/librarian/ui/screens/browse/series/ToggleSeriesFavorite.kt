/*
 * Flips a series' favorite flag optimistically. The callback passes the series id and current flag
 * to the view model, and toggleSeriesFavoriteAction broadcasts the new value before the repository
 * call finishes.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.domain.favorites.FavoriteItemType
import com.draroren.librarian.util.ErrorHandler
import kotlinx.coroutines.flow.update

class ToggleSeriesFavorite(
    private val seriesListViewModel: SeriesListViewModel,
    private val series: SeriesDto,
) : () -> Unit {
    override fun invoke() {
        seriesListViewModel.toggleSeriesFavorite(series.id, series.isFavorite)
    }
}

internal suspend fun SeriesListViewModel.toggleSeriesFavoriteAction(currentIsFavorite: Boolean, seriesId: Int) {
    val newFavorite = !currentIsFavorite
    favoritesEventBus.emit(FavoriteItemType.SERIES, seriesId, newFavorite)
    try {
        bookRepository.toggleSeriesFavorite(seriesId, newFavorite)
    } catch (e: Exception) {
        // On failure, broadcast the old flag again so listeners undo the change, then put the
        // handled error message into the UI state.
        favoritesEventBus.emit(FavoriteItemType.SERIES, seriesId, currentIsFavorite)
        _uiState.update { it.copy(error = ErrorHandler.handleError(e).message) }
    }
}
