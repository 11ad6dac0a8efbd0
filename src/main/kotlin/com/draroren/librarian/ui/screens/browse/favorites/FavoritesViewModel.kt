/*
 * Holds the favorites screen state: it loads favorite authors and series from the repository and
 * keeps the lists in step with favorite changes on the event bus. Toggles are optimistic. Each one
 * emits an event first, and the collector started in init removes the entry. It then writes to the
 * repository and, on failure, emits the old flag and restores the entry. Errors stay in the state
 * until clearError resets them.
 */
package com.draroren.librarian.ui.screens.browse.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.favorites.FavoriteItemType
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.util.ErrorHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FavoritesViewModel(
    private val bookRepository: BookRepository,
    private val favoritesEventBus: FavoritesEventBus
) : ViewModel() {

    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    init {
        loadFavorites()
        observeFavoriteEvents()
    }

    private fun observeFavoriteEvents() {
        viewModelScope.launch {
            favoritesEventBus.events.collect { event ->
                val currentState = _uiState.value
                when (event.type) {
                    FavoriteItemType.AUTHOR -> {
                        // A favorite-on event leaves the list unchanged, because this handler has
                        // no entity to add. Only removals change the lists here.
                        val updated = if (event.isFavorite) {
                            currentState.favoriteAuthors
                        } else {
                            currentState.favoriteAuthors.filter { it.id != event.id }
                        }
                        _uiState.value = currentState.copy(favoriteAuthors = updated)
                    }
                    FavoriteItemType.SERIES -> {
                        val updated = if (event.isFavorite) {
                            currentState.favoriteSeries
                        } else {
                            currentState.favoriteSeries.filter { it.id != event.id }
                        }
                        _uiState.value = currentState.copy(favoriteSeries = updated)
                    }
                }
            }
        }
    }

    fun loadFavorites() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // Every loaded item is marked favorite whatever flag the repository returned,
                // since each entry on these lists is a favorite.
                val authors = bookRepository.getFavoriteAuthors().map { author ->
                    author.copy(isFavorite = true)
                }
                val series = bookRepository.getFavoriteSeries().map { s ->
                    s.copy(isFavorite = true)
                }

                // Builds a fresh state rather than a copy, so the loaded lists replace anything
                // that earlier events had trimmed.
                _uiState.value = FavoritesUiState(
                    favoriteAuthors = authors,
                    favoriteSeries = series,
                    isLoading = false
                )
            } catch (e: Exception) {
                // On failure the lists already shown stay as they were. Only the loading flag and
                // the error message change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = ErrorHandler.handleError(e).message
                )
            }
        }
    }

    fun toggleAuthorFavorite(authorId: Int, currentIsFavorite: Boolean) {
        viewModelScope.launch {
            val newIsFavorite = !currentIsFavorite
            // The snapshot is taken before the emit, because the event handler drops this author
            // from the list and a revert needs the original entry.
            val removedAuthors = _uiState.value.favoriteAuthors.filter { it.id == authorId }

            // Emit event for immediate UI update
            favoritesEventBus.emit(FavoriteItemType.AUTHOR, authorId, newIsFavorite)

            try {
                bookRepository.toggleAuthorFavorite(authorId, newIsFavorite)
            } catch (e: Exception) {
                // Revert on error
                favoritesEventBus.emit(FavoriteItemType.AUTHOR, authorId, currentIsFavorite)
                // The revert event carries the old flag, which the handler ignores when it is
                // true, so the entry is put back here. For example, with [1, 2], toggling 2
                // removes it, leaving [1]. If the repository throws, 2 is appended again to give
                // [1, 2]. The none check skips it if it is still present.
                val authors = _uiState.value.favoriteAuthors
                _uiState.value = _uiState.value.copy(
                    favoriteAuthors = authors + removedAuthors.filter { r -> authors.none { it.id == r.id } },
                    error = ErrorHandler.handleError(e).message
                )
            }
        }
    }

    fun toggleSeriesFavorite(seriesId: Int, currentIsFavorite: Boolean) {
        viewModelScope.launch {
            val newIsFavorite = !currentIsFavorite
            val removedSeries = _uiState.value.favoriteSeries.filter { it.id == seriesId }

            // Emit event for immediate UI update
            favoritesEventBus.emit(FavoriteItemType.SERIES, seriesId, newIsFavorite)

            // This follows the same optimistic flow as the author toggle, applied to series.
            try {
                bookRepository.toggleSeriesFavorite(seriesId, newIsFavorite)
            } catch (e: Exception) {
                // Revert on error
                favoritesEventBus.emit(FavoriteItemType.SERIES, seriesId, currentIsFavorite)
                val series = _uiState.value.favoriteSeries
                _uiState.value = _uiState.value.copy(
                    favoriteSeries = series + removedSeries.filter { r -> series.none { it.id == r.id } },
                    error = ErrorHandler.handleError(e).message
                )
            }
        }
    }

    /**
     * Clears only the message and leaves the lists and the loading flag as they are.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
