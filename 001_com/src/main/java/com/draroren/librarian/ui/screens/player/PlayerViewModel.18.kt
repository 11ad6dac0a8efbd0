package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val audioPlayer: AudioPlayer
) : ViewModel(), PlayerCommandHandler {

    internal val _uiState = MutableStateFlow(PlayerUiState())

    private var lastSeekTimestampMs: Long = 0L

    private var undoJumpPosition: Long? = null

    private var undoJumpLastJumpMs: Long = 0L

    private var undoJumpExpiryJob: Job? = null

    private var originalPlaybackSpeed: Float = 1.0f

    private var is5xSpeedActive: Boolean = false

    private var wasPlayingBeforeHighSpeed: Boolean = false

    private var isBackwardDirection: Boolean = false

    private var cachedPlaybackStateForHighSpeed: com.draroren.librarian.domain.audio.PlaybackState? =
        null

    fun undoLastJump() {
        // With no pending jump this returns at once; the fields are cleared before seeking, so a
        // repeated tap does nothing.
        val originalPosition = undoJumpPosition ?: return

        undoJumpExpiryJob?.cancel()
        undoJumpPosition = null
        undoJumpLastJumpMs = 0L

        _uiState.update {
            it.copy(
                showUndoJumpButton = false
            )
        }

        viewModelScope.launch {
            audioPlayer.seekTo(originalPosition)
        }
    }

    fun start5xForwardSpeed() {
        // Start calls made while already active are ignored, so the saved speed and play state
        // always come from before the first call.
        if (is5xSpeedActive) return

        originalPlaybackSpeed = _uiState.value.playbackInfo.playbackSpeed
        wasPlayingBeforeHighSpeed =
            _uiState.value.playbackInfo.state == com.draroren.librarian.domain.audio.PlaybackState.PLAYING
        is5xSpeedActive = true
        isBackwardDirection = false
        cachedPlaybackStateForHighSpeed = _uiState.value.playbackInfo.state

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = true,
                stateBeforeHighSpeedSeek = _uiState.value.playbackInfo.state
            )

        addHistoryEvent(
            HistoryEventType.SEEK_FORWARD,
            mapOf("fast" to "true")
        )

        viewModelScope.launch {
            // A paused player is started so the fast seek can run; stopping pauses it again.
            if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.play()
            }
            startHighSpeedSeeking()
        }
    }

    fun stop5xForwardSpeed() {
        // A stop call with no active fast seek changes nothing.
        if (!is5xSpeedActive) return

        is5xSpeedActive = false
        stopHighSpeedSeeking()
        lastSeekTimestampMs = PlatformTime.currentTimeMillis()

        // The cached state is read and cleared once, so a later stop call cannot restore a state
        // left over from an earlier fast seek.
        val stateToRestore = cachedPlaybackStateForHighSpeed
        cachedPlaybackStateForHighSpeed = null

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = false,
                stateBeforeHighSpeedSeek = stateToRestore
                    ?: _uiState.value.stateBeforeHighSpeedSeek
            )

        viewModelScope.launch {
            // Restores the speed read when fast seeking began.
            audioPlayer.setPlaybackSpeed(originalPlaybackSpeed)

            // Resume if playback was running before the fast seek, otherwise pause again
            // unless the player was already playing when seeking started.
            if (stateToRestore == com.draroren.librarian.domain.audio.PlaybackState.PLAYING) {
                audioPlayer.play()
            } else if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.pause()
            }

            // With no cached state, the value kept above is cleared only after play or pause has
            // been issued.
            if (stateToRestore == null) {
                _uiState.value =
                    _uiState.value.copy(
                        stateBeforeHighSpeedSeek = null
                    )
            }

            saveCurrentProgressAsync()
        }
    }

    fun start5xBackwardSpeed() {
        if (is5xSpeedActive) return

        originalPlaybackSpeed = _uiState.value.playbackInfo.playbackSpeed
        wasPlayingBeforeHighSpeed =
            _uiState.value.playbackInfo.state == com.draroren.librarian.domain.audio.PlaybackState.PLAYING
        is5xSpeedActive = true
        // The direction is set before the coroutine calls startHighSpeedSeeking.
        isBackwardDirection = true
        cachedPlaybackStateForHighSpeed = _uiState.value.playbackInfo.state

        _uiState.value =
            _uiState.value.copy(
                isHighSpeedSeeking = true,
                stateBeforeHighSpeedSeek = _uiState.value.playbackInfo.state
            )

        addHistoryEvent(
            HistoryEventType.SEEK_BACKWARD,
            mapOf("fast" to "true")
        )

        viewModelScope.launch {
            if (!wasPlayingBeforeHighSpeed) {
                audioPlayer.play()
            }
            startHighSpeedSeeking()
        }
    }
}
