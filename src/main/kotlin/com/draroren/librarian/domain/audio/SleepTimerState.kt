package com.draroren.librarian.domain.audio

/**
 * Sleep timer state.
 */
data class SleepTimerState(
    val isActive: Boolean = false,
    val remainingTimeMs: Long = 0,
    val totalTimeMs: Long = 0,
    val isFadingOut: Boolean = false
)
