/*
 * Presents the all-books query flow as a flow of domain book lists, and does no work until collect
 * is called.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectAllBooks
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBooksMapFlow(
    private val flow: Flow<List<SelectAllBooks>>,
    private val impl: BookDatabaseImpl,
) : Flow<List<Book>> {
    override suspend fun collect(collector: FlowCollector<List<Book>>) {
        // Each collect call subscribes to the source anew, wrapping the caller's collector.
        flow.collect(ObserveBooksMapCollector(collector, impl))
    }
}
