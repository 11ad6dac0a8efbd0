/*
 * Turns each emitted list of finished-book rows into one FinishedBookKeys that holds the set of
 * local ids and the set of API ids.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectFinishedBookKeys
import com.draroren.librarian.domain.model.FinishedBookKeys

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveFinishedBookKeysMapCollector(
    private val collector: FlowCollector<FinishedBookKeys>,
) : FlowCollector<List<SelectFinishedBookKeys>> {
    override suspend fun emit(value: List<SelectFinishedBookKeys>) {
        collector.emit(
            FinishedBookKeys(
                value.map { row -> row.id.toInt() }.toSet(),
                // Rows without an API id are skipped.
                value.mapNotNull { row -> row.api_id?.toInt() }.toSet(),
            ),
        )
    }
}
