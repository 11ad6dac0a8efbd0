package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBooksFlow(
    private val upstream: Flow<List<Book>>,
    private val repository: BookRepositoryImpl,
) : Flow<List<Book>> {
    /**
     * Each collect call subscribes to upstream anew, wrapping the caller's collector in a fresh
     * DedupingCollector.
     */
    override suspend fun collect(collector: FlowCollector<List<Book>>) {
        upstream.collect(DedupingCollector(collector, repository))
    }
}
