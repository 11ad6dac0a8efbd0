/*
 * Holds one immutable snapshot of the browse screen: recent books with their paging and loading
 * flags, genres, discovery shelves, search visibility, grid or list layout choice and error
 * details.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DiscoveryShelf

@Immutable
data class BrowseUiState(
    val recentBooks: List<Book> = emptyList(),
    val genres: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMoreRecentBooks: Boolean = false,
    val isRefreshingRecentBooks: Boolean = false,
    val hasMoreRecentBooks: Boolean = true,
    val isLibrivoxCatalog: Boolean = false,
    val recentBooksPage: Int = 1,
    val error: String? = null,
    val errorType: BrowseErrorType? = null,
    val isSearchVisible: Boolean = false,
    val discoveryShelves: List<DiscoveryShelf> = emptyList(),
    val refreshingDiscoveryShelfKeys: Set<String> = emptySet(),
    val isSurpriseMeLoading: Boolean = false,
    val isRecentBooksGridView: Boolean = true
)
