package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits each observed list of books after deduplicating it for the view.
 */
class DedupingCollector(
    private val collector: FlowCollector<List<Book>>,
    private val impl: BookRepositoryImpl,
) : FlowCollector<List<Book>> {
    override suspend fun emit(value: List<Book>) {
        // The downstream collector never receives the raw list, only its deduplicated form.
        collector.emit(impl.dedupeForView(value))
    }
}
