/*
 * Holds one immutable snapshot of what the author's series screen shows: series, standalone books,
 * loading and error flags, and search, sort, filter and tag settings. The defaults give the empty
 * state before anything loads.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState

@Immutable
data class SeriesByAuthorUiState(
    val series: List<SeriesDto> = emptyList(),
    val standaloneBooks: List<Book> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val sortOrder: SeriesSortOrder = SeriesSortOrder.NAME_ASC,
    val authorName: String = "",
    val isFavorite: Boolean = false,
    val genreContext: GenreContext? = null,
    val showAllBooks: Boolean = false,
    val seriesGenreLabels: Map<Int, String> = emptyMap(),
    val isSearchVisible: Boolean = false,
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList(),
)
