/*
 * Presents the finished-book-keys query flow as a flow of FinishedBookKeys, with one value for
 * each emitted row list.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.db.SelectFinishedBookKeys
import com.draroren.librarian.domain.model.FinishedBookKeys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveFinishedBookKeysMapFlow(
    private val flow: Flow<List<SelectFinishedBookKeys>>,
) : Flow<FinishedBookKeys> {
    override suspend fun collect(collector: FlowCollector<FinishedBookKeys>) {
        // Each collect call subscribes to the source anew.
        flow.collect(ObserveFinishedBookKeysMapCollector(collector))
    }
}
