/*
 * Turns a flow of book lists into a LibraryPage flow; each collect subscribes upstream again with
 * a new ObserveLibraryBooksCollector that carries the same repository and limit.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLibraryBooksFlow(
    private val upstream: Flow<List<Book>>,
    private val repository: BookRepositoryImpl,
    private val limit: Int,
) : Flow<LibraryPage> {
    override suspend fun collect(collector: FlowCollector<LibraryPage>) {
        upstream.collect(ObserveLibraryBooksCollector(collector, repository, limit))
    }
}
