package com.draroren.librarian.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Merges a freshly-mapped [PlayerUiState] snapshot into the current UI state.
 *
 * Only playback info, chapters, the loading flag, the error and the optimistic playback
 * state are taken over; all other fields of the current state are kept.
 */
class PlayerUiStateCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(newState: PlayerUiState) {
        // update may rerun this lambda, so everything is derived from current. Fields changed
        // since the snapshot was mapped are kept.
        viewModel._uiState.update { current ->
            val shouldClearLoadingNow = current.isLoadingBook && newState.playbackInfo.book != null
            // An optimistic state is cleared once the player reports the same state.
            val clearedOptimistic = current.optimisticPlaybackState
                ?.takeIf { optimistic -> optimistic != newState.playbackInfo.state }
            // The loading flag is rechecked against current, because the snapshot was mapped from
            // an earlier state.
            current.copy(
                playbackInfo = newState.playbackInfo,
                chapters = newState.chapters,
                isLoadingBook = if (shouldClearLoadingNow) false else current.isLoadingBook,
                error = current.playerError?.message ?: newState.playbackInfo.error,
                optimisticPlaybackState = clearedOptimistic
            )
        }
    }
}
