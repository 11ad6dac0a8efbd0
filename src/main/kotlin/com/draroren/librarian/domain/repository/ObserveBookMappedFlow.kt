package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each observed book (or null), makes sure the writers and the cover migration are started,
 * then emits the book after pruning it if it is missing, or null.
 */
class ObserveBookMappedFlow(
    private val flow: Flow<Book?>,
    private val impl: BookRepositoryImpl,
) : Flow<Book?> {
    override suspend fun collect(collector: FlowCollector<Book?>) {
        // Both start calls run for every upstream value, before it is emitted.
        flow.collect { book ->
            impl.startWritersIfNeeded()
            impl.maybeStartCoverMigration()
            // If the book is pruned, the list is empty and firstOrNull emits null. A null input
            // skips pruning.
            collector.emit(if (book != null) impl.pruneMissingBooks(listOf(book)).firstOrNull() else null)
        }
    }
}
