/*
 * Immutable snapshot of a series browse list screen, holding loaded items, loading and refresh
 * flags, an error, paging, search, sort, favorites, letter-jump, view mode and filter choices;
 * defaults start at page 1 with more pages assumed.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState

@Immutable
data class SeriesListUiState(
    val series: List<SeriesDto> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingJump: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val sortOrder: SeriesSortOrder = SeriesSortOrder.NAME_ASC,
    val hasMorePages: Boolean = true,
    val currentPage: Int = 1,
    val showFavoritesOnly: Boolean = false,
    val pendingScrollToLetter: Char? = null,
    val isSearchVisible: Boolean = false,
    val isGridView: Boolean = false,
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList(),
)
