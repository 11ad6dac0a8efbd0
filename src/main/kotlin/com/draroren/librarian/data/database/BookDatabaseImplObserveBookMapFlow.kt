/*
 * Exposes a flow of nullable database book rows as a flow of nullable domain books.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.Book as DbBook
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookDatabaseImplObserveBookMapFlow(
    private val source: Flow<DbBook?>,
    private val impl: BookDatabaseImpl
) : Flow<Book?> {
    override suspend fun collect(collector: FlowCollector<Book?>) {
        // Each collect call collects source anew, through a wrapper around the downstream
        // collector.
        source.collect(BookDatabaseImplObserveBookMapCollector(collector, impl))
    }
}
