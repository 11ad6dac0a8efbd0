/*
 * Turns each AppSettings value it receives into that value's connectedBackends list and forwards
 * it to the downstream collector.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class ConnectedBackendsCollector(
    private val downstream: FlowCollector<List<BackendConfig>>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.connectedBackends)
    }
}
