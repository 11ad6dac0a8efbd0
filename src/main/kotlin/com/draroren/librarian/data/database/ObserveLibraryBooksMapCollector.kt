/*
 * Wraps a downstream collector so that each list of library-books query rows reaches it as domain
 * books, in the same order.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectLibraryBooks
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLibraryBooksMapCollector(
    private val collector: FlowCollector<List<Book>>,
    private val impl: BookDatabaseImpl,
) : FlowCollector<List<SelectLibraryBooks>> {
    override suspend fun emit(value: List<SelectLibraryBooks>) {
        collector.emit(value.map { with(impl) { it.toDomain() } })
    }
}
