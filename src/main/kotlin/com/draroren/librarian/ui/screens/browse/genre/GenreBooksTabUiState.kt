package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState

// ── GenreBooksTab ─────────────────────────────────────────────────────────────

/** UI state for the Books tab scoped to one genre. */
@Immutable
data class GenreBooksTabUiState(
    val books: List<Book> = emptyList(),
    val sort: BookSortOrder = BookSortOrder.RECENT,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isGridView: Boolean = true,
    val error: String? = null,
    val filters: BrowseFilterState = BrowseFilterState(),
    val tagOptions: List<BrowseFilterOption> = emptyList(),
)
