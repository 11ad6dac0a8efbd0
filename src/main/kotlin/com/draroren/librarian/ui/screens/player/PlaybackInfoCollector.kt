package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Processes new PlaybackInfo emissions from the audio player.
 *
 * For each emission it:
 *  - Refreshes chapters for the loaded book and tells the event sync whether playback is active.
 *  - Persists playback progress if needed.
 *  - Manages the listening session.
 *  - Checks series auto-download and continuation.
 */
class PlaybackInfoCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlaybackInfo> {
    override suspend fun emit(playbackInfo: PlaybackInfo) {
        // The steps run in this order for every emission. An exception from one step skips the
        // steps after it.
        viewModel.refreshChaptersForLoadedBook(playbackInfo)
        viewModel.eventSyncManager?.setPlaybackActive(playbackInfo.state == PlaybackState.PLAYING)
        viewModel.persistPlaybackProgressIfNeeded(playbackInfo)
        viewModel.manageListeningSession(playbackInfo)
        viewModel.checkSeriesAutoDownloadAndContinuation(playbackInfo)
    }
}
