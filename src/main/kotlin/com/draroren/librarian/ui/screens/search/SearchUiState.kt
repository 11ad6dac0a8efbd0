/*
 * Bundles the search screen's state into one immutable value: the query, search and note results,
 * loading and refresh flags, an optional error, the selected filter and genres.
 */
package com.draroren.librarian.ui.screens.search

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.NoteSearchResult
import com.draroren.librarian.domain.model.SearchResult

/**
 * Defaults describe the start state: no results, not loading, no error, filter "All".
 */
@Immutable
data class SearchUiState(
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val noteResults: List<NoteSearchResult> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val selectedFilter: String = "All",
    val availableGenres: List<String> = emptyList()
)
