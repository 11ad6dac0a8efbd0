/*
 * Holds one snapshot of the discovery shelf screen. page and hasMore drive paging, and isLoading
 * starts true, so the first frame shows loading before any fetch has been made.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Immutable

import com.draroren.librarian.domain.model.Book

@Immutable
data class DiscoveryShelfDetailUiState(
    val shelfKey: String = "",
    val title: String = "",
    val books: List<Book> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val isGridView: Boolean = true,
    val error: String? = null,
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList(),
)
