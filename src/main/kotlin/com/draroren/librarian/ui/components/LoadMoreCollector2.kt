package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.FlowCollector

// Asks for more books once the last visible index comes within two items of the end.
private class LoadMoreCollector2(
    private val books: List<Book>,
    private val canLoadMore: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int?> {
    override suspend fun emit(last: Int?) {
        // With 20 books lastIndex is 19, so any visible index from 17 up calls onLoadMore, once
        // per such emission.
        if (last != null && last >= books.lastIndex - 2 && canLoadMore) {
            onLoadMore()
        }
    }
}
