package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    internal val audioPlayer: AudioPlayer,
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    // High-speed seeking (5x backward speed)
    private var highSpeedUpdateJob: Job? = null
    private var originalPlaybackSpeed: Float = 1f
    private var is5xSpeedActive: Boolean = false
    private var wasPlayingBeforeHighSpeed: Boolean = false
    private var isBackwardDirection: Boolean = false
    private var cachedPlaybackStateForHighSpeed: PlaybackState? = null

    // Timestamp of the last seek operation
    private var lastSeekTimestampMs: Long = 0L

    fun stop5xBackwardSpeed() {
        if (is5xSpeedActive) {
            is5xSpeedActive = false
            isBackwardDirection = false
            stopHighSpeedSeeking()
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            val previousState = cachedPlaybackStateForHighSpeed
            cachedPlaybackStateForHighSpeed = null
            _uiState.value = _uiState.value.copy(
                is5xSpeedActive = false,
                stateBeforeHighSpeedSeek = previousState ?: _uiState.value.stateBeforeHighSpeedSeek
            )
            // The speed and play-state restore runs after the seek job is cancelled, so no further
            // seek lands on the restored state.
            viewModelScope.launch {
                // Restore the speed and the play state from before the high-speed seek
                audioPlayer.setPlaybackSpeed(originalPlaybackSpeed)
                // Play only if it was playing. Pause only if it wasn't playing before. Otherwise
                // the player is left as it is.
                if (previousState == PlaybackState.PLAYING) {
                    audioPlayer.play()
                } else if (!wasPlayingBeforeHighSpeed) {
                    audioPlayer.pause()
                }
                // With no cached state, the fallback value shown above is cleared once the restore
                // is done.
                if (previousState == null) {
                    _uiState.value = _uiState.value.copy(stateBeforeHighSpeedSeek = null)
                }
                saveCurrentProgressAsync()
            }
        }
    }

    private fun startHighSpeedSeeking() {
        // Cancel any earlier loop first, so only one job seeks at a time and repeated starts don't
        // stack 3s jumps.
        stopHighSpeedSeeking()
        highSpeedUpdateJob = viewModelScope.launch {
            // Seek 3 seconds every 100ms while high-speed mode is active
            while (is5xSpeedActive) {
                // The loop re-checks is5xSpeedActive after each delay, so clearing the flag ends
                // it within one tick even without a cancel.
                delay(100)
                val currentPosition = _uiState.value.playbackInfo.totalBookPositionMs
                val maxPosition = _uiState.value.playbackInfo.durationMs
                val seekAmount = 3000L
                // For example, backward from 2000ms clamps to 0, and forward never passes
                // durationMs.
                val newPosition = if (isBackwardDirection) {
                    (currentPosition - seekAmount).coerceAtLeast(0L)
                } else {
                    (currentPosition + seekAmount).coerceAtMost(maxPosition)
                }
                audioPlayer.seekTo(newPosition)
            }
        }
    }

    private fun stopHighSpeedSeeking() {
        highSpeedUpdateJob?.cancel()
        highSpeedUpdateJob = null
    }

    override fun nextChapter() {
        viewModelScope.launch {
            // Track position before chapter change
            val playbackInfo = _uiState.value.playbackInfo
            val fromPosition = playbackInfo.totalBookPositionMs
            val speedBefore = playbackInfo.playbackSpeed
            val chapterBefore = playbackInfo.currentChapter

            val result = audioPlayer.nextChapter()
            if (result.isSuccess) {
                // Give the player time to publish the new chapter into the UI state before it is
                // read.
                delay(100)
                // Get chapter info after change
                val chapterAfter = _uiState.value.playbackInfo.currentChapter
                val toPosition = _uiState.value.playbackInfo.currentPositionMs
                val metadata = buildMap {
                    put("type", "chapter")
                    put("from_position", fromPosition.toString())
                    put("to_position", toPosition.toString())
                    put("speed", speedBefore.toString())
                    chapterBefore?.let { put("from_chapter", it.index.toString()) }
                    chapterAfter?.let { put("to_chapter", it.index.toString()) }
                }
                addHistoryEvent(com.draroren.librarian.domain.model.HistoryEventType.SEEK_FORWARD, metadata, toPosition)
            } else {
                // Navigation failed: jump to end minus 250ms
                val durationMs = playbackInfo.durationMs
                    .takeIf { it > 0 } ?: playbackInfo.totalBookDurationMs
                if (durationMs > 0) {
                    // For example, a duration of 60000 seeks to 59750, and anything under 250
                    // clamps to 0.
                    val targetPos = (durationMs - 250).coerceAtLeast(0)
                    audioPlayer.seekTo(targetPos)
                    addHistoryEvent(com.draroren.librarian.domain.model.HistoryEventType.SEEK_FORWARD, mapOf("type" to "book_end"))
                }
            }
            // Save progress unless playback is running
            if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
                saveCurrentProgressAsync()
            }
        }
    }

}
