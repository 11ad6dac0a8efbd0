/*
 * Turns sync conflicts for the loaded book into a progress-conflict prompt, copying local and
 * remote positions, the remote timestamp and the device details into the UI state, when another
 * device that played the book reported it.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.sync.SyncConflict
import com.draroren.librarian.util.UserDateTimeFormatter
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SyncConflictCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<SyncConflict> {
    override suspend fun emit(conflict: SyncConflict) {
        // Ignore conflicts for any book other than the one currently loaded
        val currentBook = viewModel._uiState.value.lastLoadedBook ?: return
        if (conflict.bookId != currentBook.id) return
        // With no provider or no local id, the same-device check is skipped and the conflict
        // proceeds.
        val localDeviceId = viewModel.deviceIdProvider?.getDeviceId()
        if (localDeviceId != null && conflict.remoteDeviceId == localDeviceId) return

        // Only show conflict if the remote device has played this book
        if (!viewModel.hasDevicePlayedBook(currentBook.id, conflict.remoteDeviceId)) return

        // update swaps in the copied state atomically, leaving all other fields unchanged.
        viewModel._uiState.update {
            it.copy(
                showProgressConflictPrompt = true,
                remoteProgressPosition = conflict.remotePositionMs,
                localProgressPosition = conflict.localPositionMs,
                remoteProgressTimestamp = UserDateTimeFormatter.parseTimestampToEpochMs(conflict.remoteUpdatedAt),
                remoteDeviceName = conflict.remoteDeviceName,
                remoteDeviceId = conflict.remoteDeviceId
            )
        }
    }
}
