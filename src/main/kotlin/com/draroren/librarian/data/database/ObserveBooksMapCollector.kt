/*
 * Wraps a downstream collector so that each list of all-books query rows reaches it as a list of
 * domain books.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectAllBooks
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBooksMapCollector(
    private val collector: FlowCollector<List<Book>>,
    private val impl: BookDatabaseImpl,
) : FlowCollector<List<SelectAllBooks>> {
    override suspend fun emit(value: List<SelectAllBooks>) {
        collector.emit(value.map { with(impl) { it.toDomain() } })
    }
}
