package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.util.PlatformTime
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Receives skip and seek commands, both from the screen and through PlayerCommandHandler. Each
 * command records history and may offer an undo of large or rapid successive jumps.
 */
class PlayerViewModel : ViewModel(), PlayerCommandHandler {

    private lateinit var _uiState: MutableStateFlow<PlayerUiState>

    private lateinit var suppressPlayPauseHistory: MutableStateFlow<Boolean>

    private var lastSeekTimestampMs = 0L

    private var undoJumpPosition: Long? = null
    private var undoJumpLastJumpMs: Long = 0L
    private var undoJumpExpiryJob: Job? = null

    private val UNDO_JUMP_WINDOW_MS = Constants.UNDO_JUMP_WINDOW_MS
    private val UNDO_JUMP_EXPIRY_MS = Constants.UNDO_JUMP_EXPIRY_MS

    private lateinit var audioPlayer: AudioPlayer

    private var isSliderDragging = false

    private fun skipForwardAtSpeed(seconds: Int) {
        viewModelScope.launch {
            // The flag is raised before the seek and lowered in finally, so it is reset even if
            // the seek throws.
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            try {
                val currentState = _uiState.value
                val currentSpeed = currentState.playbackInfo.playbackSpeed
                // The skip is scaled by playback speed so it covers the same listening time. For
                // example, 10 s at 1.5x gives 15 s, and 1 s at 0.25x rounds to 0, which is raised
                // to the 1 s minimum.
                val adjustedSeconds = round(seconds * currentSpeed).toInt().coerceAtLeast(1)
                val skipAmountMs = adjustedSeconds * 1000L
                val currentPositionMs = currentState.playbackInfo.totalBookPositionMs
                val durationMs = currentState.playbackInfo.durationMs
                // Clamped to the book duration so a skip near the end lands on the end.
                val newPositionMs = (currentPositionMs + skipAmountMs).coerceAtMost(durationMs)

                // Passes the requested seconds, not the speed-adjusted ones, so the 30 s
                // large-jump threshold ignores speed.
                trackUndoJump(seconds, currentPositionMs)

                // Perform the skip and record it on a background dispatcher
                launch(Dispatchers.Default) {
                    audioPlayer.seekTo(newPositionMs)
                    addHistoryEvent(
                        HistoryEventType.SKIP_FORWARD,
                        mapOf(
                            "seconds" to seconds.toString(),
                            "actual_seconds" to adjustedSeconds.toString(),
                            "speed" to currentSpeed.toString()
                        ),
                        newPositionMs
                    )
                }
            } finally {
                suppressPlayPauseHistory.value = false
                val stateAfterSkip = _uiState.value.playbackInfo.state
                if (stateAfterSkip != PlaybackState.PLAYING) {
                    // If playback hasn't started, persist the newly adjusted position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
    }

    private fun skipBackwardAtSpeed(seconds: Int) {
        viewModelScope.launch {
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            try {
                val currentState = _uiState.value
                val currentSpeed = currentState.playbackInfo.playbackSpeed
                val adjustedSeconds = round(seconds * currentSpeed).toInt().coerceAtLeast(1)
                val skipAmountMs = adjustedSeconds * 1000L
                val currentPositionMs = currentState.playbackInfo.totalBookPositionMs
                // Clamped at 0 so a skip near the start lands on the start.
                val newPositionMs = (currentPositionMs - skipAmountMs).coerceAtLeast(0)

                trackUndoJump(seconds, currentPositionMs)

                // Perform the skip and record it on a background dispatcher
                launch(Dispatchers.Default) {
                    audioPlayer.seekTo(newPositionMs)
                    addHistoryEvent(
                        HistoryEventType.SKIP_BACKWARD,
                        mapOf(
                            "seconds" to seconds.toString(),
                            "actual_seconds" to adjustedSeconds.toString(),
                            "speed" to currentSpeed.toString()
                        ),
                        newPositionMs
                    )
                }
            } finally {
                suppressPlayPauseHistory.value = false
                val stateAfterSkip = _uiState.value.playbackInfo.state
                if (stateAfterSkip != PlaybackState.PLAYING) {
                    // If playback hasn't started, persist the newly adjusted position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
    }

    /**
     * Track an undo jump if the skip is large (>30s) or part of a sequence (rapid successive jumps).
     */
    private fun trackUndoJump(seconds: Int, positionBeforeJump: Long) {
        val now = PlatformTime.currentTimeMillis()
        val isLargeJump = seconds > 30
        // undoJumpLastJumpMs starts at 0, so the first jump only counts as a sequence if it is
        // large.
        val isSequenceJump = (now - undoJumpLastJumpMs) < UNDO_JUMP_WINDOW_MS
        if (!isLargeJump && !isSequenceJump) return

        // Only capture the position before the first jump in a sequence
        if (undoJumpPosition == null) {
            // Later jumps in the same sequence keep this first position, so undo returns to where
            // the sequence began.
            undoJumpPosition = positionBeforeJump
        }
        undoJumpLastJumpMs = now

        // Signal UI to show undo button
        _uiState.update { it.copy(showUndoJump = true) }

        // Reset expiry timer
        undoJumpExpiryJob?.cancel()
        // Each qualifying jump restarts the timer, so undo stays available until
        // UNDO_JUMP_EXPIRY_MS passes with no further jump.
        undoJumpExpiryJob = viewModelScope.launch {
            delay(UNDO_JUMP_EXPIRY_MS)
            // Window expired — clear undo state
            undoJumpPosition = null
            _uiState.update { it.copy(showUndoJump = false) }
        }
    }

    fun seekTo(positionMs: Long, recordHistory: Boolean) {
        viewModelScope.launch {
            suppressPlayPauseHistory.value = true
            lastSeekTimestampMs = PlatformTime.currentTimeMillis()
            val fromPosition = _uiState.value.playbackInfo.totalBookPositionMs
            // Intermediate seeks while the slider is dragged create neither undo state nor
            // history.
            if (!isSliderDragging && recordHistory) {
                // Int.MAX_VALUE always counts as a large jump, so every recorded, non-drag seek
                // offers undo.
                trackUndoJump(Int.MAX_VALUE, fromPosition)
            }
            try {
                val finalPositionMs = clampSeekPosition(positionMs)

                audioPlayer.seekTo(finalPositionMs)

                if (!isSliderDragging && recordHistory) {
                    addHistoryEvent(
                        HistoryEventType.SEEK_SLIDER,
                        mapOf(
                            "type" to "slider",
                            "from_position" to fromPosition.toString(),
                            "to_position" to positionMs.toString(),
                            "speed" to _uiState.value.playbackInfo.playbackSpeed.toString()
                        ),
                        positionMs
                    )
                }
            } finally {
                suppressPlayPauseHistory.value = false
                val stateAfterSeek = _uiState.value.playbackInfo.state
                if (stateAfterSeek != PlaybackState.PLAYING) {
                    // When not playing after a seek, persist the position immediately.
                    saveCurrentProgressAsync()
                }
            }
        }
        // This runs right after the seek coroutine is launched, without waiting for it to finish.
        hideBookmarks()
    }

    override fun skipForward(seconds: Int) {
        skipForwardAtSpeed(seconds)
    }

    override fun skipBackward(seconds: Int) {
        skipBackwardAtSpeed(seconds)
    }

    fun skipForward10Seconds() {
        skipForwardAtSpeed(10)
    }

    fun skipBackward10Seconds() {
        skipBackwardAtSpeed(10)
    }

    fun skipForward1Minute() {
        skipForwardAtSpeed(60)
    }

    fun skipBackward1Minute() {
        skipBackwardAtSpeed(60)
    }

    fun skipForward10Minutes() {
        skipForwardAtSpeed(600)
    }

    fun skipBackward10Minutes() {
        skipBackwardAtSpeed(600)
    }

}
