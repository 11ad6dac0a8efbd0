/*
 * Stores each emitted metadata worker state in the UI state's metadataWorkerState field, and copy
 * carries all other fields over.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker

import kotlinx.coroutines.flow.FlowCollector

// ---------------------------------------------------------------------------
// WorkerStateCollector — surface the metadata worker state on the UI state.
// ---------------------------------------------------------------------------

internal class WorkerStateCollector(private val viewModel: LibraryViewModel) : FlowCollector<BackgroundMetadataWorker.WorkerState> {
    override suspend fun emit(workerState: BackgroundMetadataWorker.WorkerState) {
        // The latest emission always replaces the previous worker state.
        viewModel._uiState.value = viewModel._uiState.value.copy(metadataWorkerState = workerState)
    }
}
