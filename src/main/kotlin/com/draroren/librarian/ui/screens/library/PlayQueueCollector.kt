package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.PlayQueue

import kotlinx.coroutines.flow.FlowCollector

// ---------------------------------------------------------------------------
// PlayQueueCollector — expose the current play queue on the UI state.
// ---------------------------------------------------------------------------

internal class PlayQueueCollector(private val viewModel: LibraryViewModel) : FlowCollector<List<PlayQueue>> {
    override suspend fun emit(queues: List<PlayQueue>) {
        // Fall back to the repository's active queue when the flow emits none.
        val queue = queues.firstOrNull() ?: viewModel.playQueueRepository.getActiveQueue()
        // Only one queue is exposed, and selected and active both point to it. A null queue
        // empties the list and clears both.
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                playQueues = if (queue != null) listOf(queue) else emptyList(),
                playQueue = queue,
                activeQueue = queue,
            )
    }
}
