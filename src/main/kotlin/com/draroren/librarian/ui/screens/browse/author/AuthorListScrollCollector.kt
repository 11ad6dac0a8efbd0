/*
 * Watches the last visible index of the author list and asks the view model for the next page when
 * the user nears the end, logging verbosely within the last ten items.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.runtime.State

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the last visible item index and triggers pagination when near the end of the list.
 */
internal class AuthorListScrollCollector(
    private val authorListViewModel: AuthorListViewModel,
    private val uiState: State<AuthorListUiState>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val lastVisibleIndex = value
        // Loads only within two of the end, with more pages and no load running; e.g. with 50
        // authors it loads once the index reaches 48.
        val shouldLoadMore = lastVisibleIndex != null &&
            lastVisibleIndex >= uiState.value.authors.size - 2 &&
            uiState.value.hasMorePages &&
            !uiState.value.isLoading

        if (lastVisibleIndex != null && lastVisibleIndex >= uiState.value.authors.size - 10) {
            Napier.v(
                "Scroll: visible=$lastVisibleIndex, total=${uiState.value.authors.size}, hasMore=${uiState.value.hasMorePages}, loading=${uiState.value.isLoading}, shouldLoad=$shouldLoadMore"
            )
        }

        if (shouldLoadMore) {
            authorListViewModel.loadMoreAuthors()
        }
    }
}
