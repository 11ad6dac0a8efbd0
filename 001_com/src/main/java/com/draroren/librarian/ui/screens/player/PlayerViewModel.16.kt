package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.EventSourceTracker
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val downloadManager: DownloadManager
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    // Book whose next pause should not be logged again
    private var suppressNextPauseLogForBookId: Int? = null

    override fun pause() {
        val currentState = _uiState.value.playbackInfo.state
        // A pause while playing goes through the toggle so the optimistic state is updated too.
        // Otherwise the player is paused without touching the UI state.
        if (currentState == PlaybackState.PLAYING) {
            togglePlayPause()
        } else {
            // Just ensure it's paused
            viewModelScope.launch(Dispatchers.Main) {
                audioPlayer.pause()
            }
        }
    }

    override suspend fun pauseAndPersistForShutdown() {
        // Reads the player's own playback info, not _uiState. It does nothing unless a book is
        // loaded and playing.
        val info = audioPlayer.playbackInfo.value
        val book = info.book ?: return
        if (info.state != PlaybackState.PLAYING) return

        // Set before pausing so the pause that follows is not logged a second time. It is cleared
        // on failure so a later pause still gets logged.
        suppressNextPauseLogForBookId = book.id
        val pauseResult = audioPlayer.pause()
        if (pauseResult.isSuccess) {
            val now = PlatformTime.currentTimeMillis()
            val source = EventSourceTracker.consumeSource()
            logConfirmedPause(
                book = book,
                positionMs = info.totalBookPositionMs,
                speed = info.playbackSpeed,
                source = source.name,
                now = now
            )
        }
        pauseResult.onFailure { error ->
            suppressNextPauseLogForBookId = null
            Napier.w("Failed to pause during shutdown: ${error.message}", tag = "PlayerVM")
        }
    }

    override fun recordPlayStarted() {
    }

    override fun togglePlayPause() {
        val currentPlaybackInfo = _uiState.value.playbackInfo
        val currentState = currentPlaybackInfo.state
        val currentBook = currentPlaybackInfo.book

        if (currentBook == null) {
            Napier.w("Cannot toggle playback: no book loaded", tag = "PlayerVM")
            return
        }

        // Set optimistic state instantly
        val optimisticState = if (currentState == PlaybackState.PLAYING) {
            PlaybackState.PAUSED
        } else {
            PlaybackState.PLAYING
        }
        // The UI flips before the player responds. The effect below still receives the pre-toggle
        // state captured above.
        _uiState.update { it.copy(optimisticPlaybackState = optimisticState) }

        viewModelScope.launch(Dispatchers.Main) {
            togglePlayPauseEffect(currentState, audioPlayer, currentBook)
        }
    }



    // ========== Slider Seeking ==========

    private var isSliderDragging = false
    private var sliderDragStartPosition: Long? = null

    /** Track position when slider drag started (for accurate history logging) */
    fun startSliderDrag() {
        isSliderDragging = true
        sliderDragStartPosition = _uiState.value.playbackInfo.totalBookPositionMs
    }

    /** Log slider drag end with accurate start-to-end position */
    fun endSliderDrag(finalPosition: Long) {
        if (isSliderDragging && sliderDragStartPosition != null) {
            viewModelScope.launch {
                addHistoryEvent(
                    eventType = HistoryEventType.SEEK_SLIDER,
                    details = mapOf(
                        "type" to "slider",
                        "from_position" to sliderDragStartPosition.toString(),
                        "to_position" to finalPosition.toString(),
                        "speed" to _uiState.value.playbackInfo.playbackSpeed.toString()
                    ),
                    positionMs = finalPosition
                )
                // Save progress right away unless playback is running
                if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
                    saveCurrentProgressAsync()
                }
            }
        }
        // Reset runs even when no drag was started, so an unmatched end logs nothing.
        isSliderDragging = false
        sliderDragStartPosition = null
    }

    /**
     * Clamp seek position to available downloaded content.
     * If the user is streaming-while-downloading, prevent skipping past what exists locally.
     */
    private fun clampSeekPosition(positionMs: Long): Long {
        // Check if we are downloading a STREAMABLE book and trying to seek ahead
        val bookId = _uiState.value.playbackInfo.book?.id ?: return positionMs
        val progress = downloadManager.getDownloadProgress(bookId) ?: return positionMs

        // Only limit seeking while the download is still in progress
        if (progress.status != DownloadStatus.DOWNLOADING_PLAYABLE) return positionMs

        val totalSize = progress.totalBytes
        val downloaded = progress.bytesDownloaded
        val totalDuration = _uiState.value.playbackInfo.durationMs

        // Unknown sizes or duration (zero or negative) disable clamping instead of dividing by
        // zero.
        if (totalSize <= 0 || totalDuration <= 0) return positionMs

        // Estimate downloaded duration
        val downloadedDuration = (downloaded.toDouble() / totalSize * totalDuration).toLong()

        // Keep a 2-second buffer behind the downloaded edge
        val maxSeekPosition = maxOf(0L, downloadedDuration - 2000L)

        if (positionMs > maxSeekPosition) {
            // Requested seek is too far into the future

            // Calculate wait time (approximate)
            val speed = progress.downloadSpeedBytesPerSecond.coerceAtLeast(1) // Avoid div by zero
            val remainingBytes = totalSize - downloaded
            // Integer division, so under 60 seconds of remaining download shows "Download in
            // progress." Example: 60,000,000 bytes left at 500,000 B/s is 120 s, or 2 minutes.
            val waitSeconds = remainingBytes / speed
            val waitMinutes = waitSeconds / 60

            val waitMsg = if (waitMinutes > 0) "Estimated wait: $waitMinutes minutes." else "Download in progress."

            // Side effect: a clamped seek also sets the status message, even though the function
            // otherwise only returns a position.
            _uiState.update {
                it.copy(statusMessage = "Chapter is still downloading. $waitMsg")
            }

            return maxSeekPosition
        }

        return positionMs
    }

    /**
     * Seek to an absolute position in the book (milliseconds).
     */
    override fun seekTo(positionMs: Long) {
        seekTo(positionMs, true)
    }

}
