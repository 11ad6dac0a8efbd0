/*
 * Exposes a flow of pages with block lists as a flow of pages with filtered books, wrapping the
 * caller's collector when collection starts.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.LibraryPage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BlockFilteringFlow(
    private val source: Flow<Pair<LibraryPage, List<BlockedEntity>>?>,
) : Flow<Pair<LibraryPage, List<Book>>?> {
    override suspend fun collect(collector: FlowCollector<Pair<LibraryPage, List<Book>>?>) {
        // Each collect call wraps the given collector in a fresh BlockFilteringCollector and then
        // collects the source.
        source.collect(BlockFilteringCollector(collector))
    }
}
