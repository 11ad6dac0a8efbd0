/*
 * Adapts a flow of list-id lists into a flow of sets, passing each upstream value to
 * ObserveListIdsForBookMapCollector, which drops repeated ids.
 */
package com.draroren.librarian.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Deduplicate list ids for one book.
 */
internal class ObserveListIdsForBookMap(
    private val source: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(ObserveListIdsForBookMapCollector(collector))
    }

}
