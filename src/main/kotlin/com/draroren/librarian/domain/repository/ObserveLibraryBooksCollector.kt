/*
 * Maps each upstream book list to a LibraryPage for the downstream collector, with the books
 * deduplicated by the repository.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLibraryBooksCollector(
    private val downstream: FlowCollector<LibraryPage>,
    private val repository: BookRepositoryImpl,
    private val limit: Int,
) : FlowCollector<List<Book>> {
    override suspend fun emit(value: List<Book>) {
        // hasMore checks the raw size before deduping: with limit 20, twenty rows give true even
        // if fewer remain.
        downstream.emit(
            LibraryPage(
                books = repository.dedupeForView(value),
                hasMore = value.size >= limit,
            ),
        )
    }
}
