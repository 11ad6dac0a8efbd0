/*
 * Holds the whole author list screen state as one immutable value that is replaced through copy.
 * The defaults describe an empty list on page 1 with more pages assumed, ascending name sort, and
 * no search or favorites filter.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.AuthorDto

@Immutable
data class AuthorListUiState(
    val authors: List<AuthorDto> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingJump: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val sortOrder: AuthorSortOrder = AuthorSortOrder.NAME_ASC,
    val hasMorePages: Boolean = true,
    val currentPage: Int = 1,
    val showFavoritesOnly: Boolean = false,
    val pendingScrollToLetter: Char? = null,
    val isSearchVisible: Boolean = false,
)
