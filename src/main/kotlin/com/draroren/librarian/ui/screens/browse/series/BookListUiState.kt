/*
 * An immutable snapshot of a series' book list screen: book lists, loading and refresh flags,
 * error, search, sort and filter settings. Every field has a default, so an empty instance is a
 * valid starting state.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.GenreRefDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState

/**
 * Tells Compose that instances never change after construction, so it can skip recomposing readers
 * when the state is equal.
 */
@Immutable
data class BookListUiState(
    val books: List<Book> = emptyList(),
    val allBooks: List<Book> = emptyList(),
    val totalBooks: Int? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val sortOrder: BookSortOrder = BookSortOrder.SERIES_NUMBER,
    val seriesName: String = "",
    val isFavorite: Boolean = false,
    val isSearchVisible: Boolean = false,
    val availableGenres: List<GenreRefDto> = emptyList(),
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList(),
)
