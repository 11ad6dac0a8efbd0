package com.draroren.librarian.ui.screens.statistics

import kotlinx.coroutines.flow.update

/**
 * Populate `_uiState` with the persisted snapshot, but only when the
 * in-memory state has no reading stats yet, so data that is already
 * there isn't overwritten by the snapshot.
 */
internal suspend fun StatisticsViewModel.loadSnapshotIntoUiState(store: StatisticsSnapshotStore) {
    val snapshot = store.load() ?: return
    // The check runs inside update, so stats that arrive while the snapshot loads are never
    // overwritten.
    _uiState.update { current ->
        if (current.readingStats != null) current else current.withSnapshot(snapshot)
    }
}
