/*
 * Wraps a Flow of books so that collecting it collects the source, handing each book unchanged to
 * the caller's collector through a private forwarding collector.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedBookFlow(private val source: Flow<Book>) : Flow<Book> {
    override suspend fun collect(collector: FlowCollector<Book>) {
        source.collect(
            UnsafeTransformCollector(collector)
        )
    }
}

/** Hands each book of the source on to the downstream collector. */
private class UnsafeTransformCollector(private val downstream: FlowCollector<Book>) : FlowCollector<Book> {
    override suspend fun emit(value: Book) = downstream.emit(value)
}
