/*
 * Receives favorite-change events and, only for author events whose id matches viewModel.authorId,
 * copies the new favorite flag into the UI state; all other events are ignored.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.domain.favorites.FavoriteChangedEvent
import com.draroren.librarian.domain.favorites.FavoriteItemType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavoriteEventCollector(private val viewModel: SeriesByAuthorViewModel) : FlowCollector<FavoriteChangedEvent> {
    override suspend fun emit(value: FavoriteChangedEvent) {
        if (value.type == FavoriteItemType.AUTHOR && value.id == viewModel.authorId) {
            viewModel._uiState.update { it.copy(isFavorite = value.isFavorite) }
        }
    }
}
