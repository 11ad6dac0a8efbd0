/*
 * Queues a PLAY_PAUSE playback event at the remote position, using the speed from the current UI
 * state; when eventSyncManager is null, nothing is queued.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType

internal suspend fun PlayerViewModel.syncFromRemoteAction(
    currentBook: Book,
    remotePosition: Long,
    currentState: PlayerUiState
) {
    eventSyncManager?.queuePlaybackEvent(
        eventType = EventType.PLAY_PAUSE,
        bookId = currentBook.id,
        positionMs = remotePosition,
        playbackSpeed = currentState.playbackInfo.playbackSpeed,
        bookPath = currentBook.contentPath,
        book = currentBook
    )
}
