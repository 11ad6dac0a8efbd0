/*
 * Mirrors each sync progress update into the UI state and derives the syncing flag from it.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.repository.SyncProgress

import kotlinx.coroutines.flow.FlowCollector

// ---------------------------------------------------------------------------
// SyncProgressCollector — surface in-flight sync state and progress.
// ---------------------------------------------------------------------------

internal class SyncProgressCollector(private val viewModel: LibraryViewModel) : FlowCollector<SyncProgress> {
    override suspend fun emit(progress: SyncProgress) {
        // Syncing is true only while the sync is incomplete and has a positive total. An
        // incomplete sync with total 10 gives true, and one with total 0 gives false.
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                syncProgress = progress,
                isSyncing = !progress.isComplete && progress.total > 0,
            )
    }
}
