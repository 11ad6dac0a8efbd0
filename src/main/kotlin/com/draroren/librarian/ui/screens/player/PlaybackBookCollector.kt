package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the playing book from each UI state, or null when playback info has none.
 */
private class PlaybackBookCollector(
    private val downstream: FlowCollector<Book?>
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        downstream.emit(value.playbackInfo.book)
    }
}
