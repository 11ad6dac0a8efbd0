/*
 * Copies each emitted set of selected ids into the UI state and leaves every other field
 * unchanged.
 */
package com.draroren.librarian.ui.screens.library

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedIdsCollector(private val viewModel: LibraryViewModel) :
    FlowCollector<Set<Int>> {
    override suspend fun emit(ids: Set<Int>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(selectedIds = ids)
    }
}
