package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectLibraryBooks
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Collects the upstream flow through a mapping collector that emits lists of books downstream.
class ObservedLibraryBooksFlow(
    private val flow: Flow<List<SelectLibraryBooks>>,
    private val bookDatabaseImpl: BookDatabaseImpl,
) : Flow<List<Book>> {
    override suspend fun collect(collector: FlowCollector<List<Book>>) {
        // Each collect call starts a fresh upstream collection, wrapping this call's collector so
        // every upstream value is mapped to book lists.
        flow.collect(ObserveLibraryBooksMapCollector(collector, bookDatabaseImpl))
    }
}
