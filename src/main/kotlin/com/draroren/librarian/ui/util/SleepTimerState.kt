package com.draroren.librarian.ui.util

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.audio.PlaybackState

/**
 * Sleep timer state
 */
@Immutable
data class SleepTimerState(
    val isActive: Boolean = false,
    val remainingMinutes: Int = 0,
    val durationMinutes: Int = 0,
    val playbackState: PlaybackState? = null,
    val error: String? = null
)
