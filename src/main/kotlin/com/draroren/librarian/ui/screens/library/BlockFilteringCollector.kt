/*
 * Adapts a collector of pages paired with filtered books so it can receive pages paired with a
 * block list, rewriting each pair as it arrives.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.filterBlocked
import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.LibraryPage

import kotlinx.coroutines.flow.FlowCollector

internal class BlockFilteringCollector(
    private val downstream: FlowCollector<Pair<LibraryPage, List<Book>>?>,
) : FlowCollector<Pair<LibraryPage, List<BlockedEntity>>?> {
    override suspend fun emit(value: Pair<LibraryPage, List<BlockedEntity>>?) {
        // Null is forwarded as null rather than dropped, and the page object itself passes through
        // unchanged.
        downstream.emit(
            value?.let { (page, blocked) ->
                page to filterBlocked(page.books, blocked)
            },
        )
    }
}
