/*
 * Turns a Flow of AppSettings into a Flow of their connectedBackends lists. Each collect call
 * collects source afresh through a ConnectedBackendsCollector, emitting one list per settings
 * value, repeats included.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedBackendsFlow(
    private val source: Flow<AppSettings>
) : Flow<List<BackendConfig>> {
    override suspend fun collect(collector: FlowCollector<List<BackendConfig>>) {
        source.collect(ConnectedBackendsCollector(collector))
    }
}
