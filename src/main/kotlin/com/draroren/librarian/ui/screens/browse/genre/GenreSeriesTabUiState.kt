/*
 * Immutable snapshot of a genre's series tab: the loaded items, sort, paging position and hasMore,
 * loading and error status, layout choice, filters and tag options. The defaults assume page 1,
 * recent sort, grid layout and more pages to come.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState

@Immutable
data class GenreSeriesTabUiState(
    val series: List<GenreSeriesItemDto> = emptyList(),
    val sort: SeriesSortOrder = SeriesSortOrder.RECENT,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isGridView: Boolean = true,
    val error: String? = null,
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList()
)
