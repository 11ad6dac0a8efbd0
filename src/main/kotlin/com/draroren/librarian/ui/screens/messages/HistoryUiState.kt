package com.draroren.librarian.ui.screens.messages

import androidx.compose.runtime.Immutable

import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry

/** Read-only view of the community interaction history.
 *
 *  [visible] holds the entries of the selected [direction]: [sent] for
 *  [HistoryDirection.SENT], [received] otherwise.
 */
@Immutable
data class HistoryUiState(
    val direction: HistoryDirection = HistoryDirection.RECEIVED,
    val received: List<HistoryEntry> = emptyList(),
    val sent: List<HistoryEntry> = emptyList(),
    val isRefreshing: Boolean = false,
    val refreshFailed: Boolean = false,
) {
    /**
     * Computed on each read rather than stored, so switching direction needs no copy of either
     * list; the default direction shows received entries.
     */
    val visible: List<HistoryEntry>
        get() = if (direction == HistoryDirection.SENT) sent else received
}
