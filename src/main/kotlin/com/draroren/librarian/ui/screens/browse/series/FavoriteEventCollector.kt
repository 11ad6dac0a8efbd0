/*
 * Keeps the series list in step with favorite changes: it ignores events that are not for a
 * series, replaces the matching entry's isFavorite flag, and writes the new list into the view
 * model's UI state.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.domain.favorites.FavoriteChangedEvent
import com.draroren.librarian.domain.favorites.FavoriteItemType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavoriteEventCollector(private val viewModel: SeriesListViewModel) : FlowCollector<FavoriteChangedEvent> {
        override suspend fun emit(value: FavoriteChangedEvent) {
            if (value.type != FavoriteItemType.SERIES) return
            val current = viewModel._uiState.value
            val updated = current.series.map { if (it.id == value.id) it.copy(isFavorite = value.isFavorite) else it }
            // In favorites-only mode, an unfavorited series leaves the list instead of staying
            // with a false flag.
            val filtered = if (current.showFavoritesOnly && !value.isFavorite) {
                updated.filter { it.id != value.id }
            } else updated
            viewModel._uiState.update { it.copy(series = filtered) }
        }
    }
