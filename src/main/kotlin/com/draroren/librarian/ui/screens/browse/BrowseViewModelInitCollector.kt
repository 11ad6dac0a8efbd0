/*
 * Reacts to every emitted auth pair by reloading the browse data, ignoring the pair's contents.
 */
package com.draroren.librarian.ui.screens.browse

import kotlinx.coroutines.flow.FlowCollector

internal class BrowseViewModelInitCollector(
    private val viewModel: BrowseViewModel,
) : FlowCollector<Pair<Boolean, Any?>> {
    override suspend fun emit(value: Pair<Boolean, Any?>) {
        viewModel.loadInitialData()
    }
}
