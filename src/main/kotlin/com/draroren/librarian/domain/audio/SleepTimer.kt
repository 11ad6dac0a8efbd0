/*
 * Declares sleep timer controls whose suspending calls each return a Result, while timerState
 * publishes the current state as a StateFlow for observers.
 */
package com.draroren.librarian.domain.audio

import kotlinx.coroutines.flow.StateFlow

interface SleepTimer {
    /**
     * The fade-out defaults to 5000 ms when the caller gives no length.
     */
    suspend fun start(
        durationMs: Long,
        fadeOutDurationMs: Long = 5000L
    ): Result<Unit>
    
    suspend fun cancel(): Result<Unit>
    
    suspend fun addTime(additionalTimeMs: Long): Result<Unit>
    
    suspend fun handleShake(): Result<Unit>
    
    val timerState: StateFlow<SleepTimerState>
}
