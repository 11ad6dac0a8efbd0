package com.draroren.librarian.ui.screens.browse

import kotlinx.coroutines.flow.FlowCollector

private class RecentBooksLoadMoreCollector<T>(
    private val recentBookCount: Int,
    private val hasMoreRecentBooks: Boolean,
    private val isLoading: Boolean,
    private val isLoadingMoreRecentBooks: Boolean,
    private val onLoadMoreRecentBooks: () -> Unit
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Every qualifying index triggers a request, so repeats are held back only by the loading
        // flags captured at construction. With 20 books, indices 18 and 19 qualify, and a null
        // index never does.
        val lastVisibleIndex = value
        // Request the next page once the list is scrolled within two items of the end
        if (lastVisibleIndex != null &&
            lastVisibleIndex >= recentBookCount - 2 &&
            hasMoreRecentBooks &&
            !isLoading &&
            !isLoadingMoreRecentBooks
        ) {
            onLoadMoreRecentBooks()
        }
    }
}
