/*
 * Wraps a downstream collector and forwards each received list as a set, so a repeated value is
 * emitted once.
 */
package com.draroren.librarian.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Deduplicate list ids for one book.
 */
internal class ObserveListIdsForBookMapCollector<T>(
    private val collector: FlowCollector<Set<T>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        collector.emit(value.toSet())
    }

}
