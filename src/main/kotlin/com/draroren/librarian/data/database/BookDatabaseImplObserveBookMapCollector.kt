/*
 * Adapts a flow of database Book rows into domain Books, passing each converted value on to the
 * downstream collector.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.Book as DbBook
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.FlowCollector

internal class BookDatabaseImplObserveBookMapCollector(
    private val downstream: FlowCollector<Book?>,
    private val impl: BookDatabaseImpl
) : FlowCollector<DbBook?> {
    override suspend fun emit(value: DbBook?) {
        // A null row is emitted as null rather than converted.
        downstream.emit(value?.let { with(impl) { it.toDomain() } })
    }
}
