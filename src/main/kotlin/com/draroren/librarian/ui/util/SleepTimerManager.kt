/*
 * Runs a sleep timer: startSleepTimer records the start in state and through the history callback,
 * then startCountdown launches a coroutine that ticks once a second and feeds rounded-up minutes
 * to updateRemainingMinutes, which records completion at zero. All state lives in one
 * MutableStateFlow exposed read-only as state, and timerJob holds the running countdown.
 * cancelSleepTimer and reset stop that job, and the loop also ends once isActive turns false.
 * Increment and decrement change only durationMinutes, never the countdown already running.
 */
package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sleep timer manager
 */
class SleepTimerManager(
    private val scope: CoroutineScope,
    private val onHistoryEvent: (HistoryEventType, Map<String, String>) -> Unit
) {
    private val _state = MutableStateFlow(SleepTimerState())
    val state: StateFlow<SleepTimerState> = _state.asStateFlow()
    
    /**
     * Holds at most one countdown coroutine; every path that starts or stops counting cancels the
     * previous job first.
     */
    private var timerJob: Job? = null
    
    /**
     * Start sleep timer for specified minutes
     */
    fun startSleepTimer(minutes: Int, initialPlaybackState: PlaybackState) {
        // The start runs inside a launched coroutine, so the state change lands after this call
        // returns, and any exception becomes an error message in state instead of propagating.
        scope.launch {
            try {
                Napier.i("Starting $minutes minute sleep timer", tag = "SleepTimer")
                _state.update {
                    it.copy(
                        isActive = true,
                        remainingMinutes = minutes,
                        durationMinutes = minutes,
                        playbackState = initialPlaybackState,
                        error = null
                    )
                }
                PlatformTime.currentTimeMillis()
                onHistoryEvent(
                    HistoryEventType.SLEEP_TIMER_START,
                    mapOf("duration_minutes" to minutes.toString())
                )

                // Start countdown timer
                startCountdown(minutes)
            } catch (e: Exception) {
                Napier.e("Failed to start sleep timer", e, tag = "SleepTimer")
                _state.update { it.copy(error = UserErrors.message(e)) }
            }
        }
    }

    /**
     * Cancel active sleep timer
     */
    fun cancelSleepTimer() {
        timerJob?.cancel()
        timerJob = null
        
        // Read before the update so the history event fires only for a timer that was running; a
        // second cancel in a row records nothing.
        val wasActive = _state.value.isActive
        _state.update { it.copy(isActive = false, remainingMinutes = 0, durationMinutes = 0) }
        
        if (wasActive) {
            Napier.i("Sleep timer cancelled", tag = "SleepTimer")
            onHistoryEvent(
                HistoryEventType.SLEEP_TIMER_PAUSE,
                emptyMap()
            )
        }
    }
    
    /**
     * Increment sleep timer duration
     */
    fun incrementSleepTimer(minutes: Int = 5) {
        val currentDuration = _state.value.durationMinutes
        val newDuration = currentDuration + minutes
        _state.update { it.copy(durationMinutes = newDuration) }
        Napier.i("Increased to $newDuration minutes", tag = "SleepTimer")
    }
    
    /**
     * Decrement sleep timer duration
     */
    fun decrementSleepTimer(minutes: Int = 5) {
        val currentDuration = _state.value.durationMinutes
        // Clamped so the duration never goes negative, e.g. 3 minus 5 gives 0.
        val newDuration = maxOf(0, currentDuration - minutes)
        _state.update { it.copy(durationMinutes = newDuration) }
        Napier.i("Decreased to $newDuration minutes", tag = "SleepTimer")
    }
    
    /**
     * Update remaining minutes
     */
    fun updateRemainingMinutes(remaining: Int) {
        // The countdown calls this once per second, so the zero branch runs once, on the final
        // tick.
        _state.update { it.copy(remainingMinutes = remaining) }
        
        // Record completion when the timer reaches zero
        if (remaining == 0) {
            Napier.i("Sleep timer completed", tag = "SleepTimer")
            onHistoryEvent(
                HistoryEventType.SLEEP_TIMER_PAUSE,
                mapOf("duration_minutes" to _state.value.durationMinutes.toString())
            )
        }
    }
    
    /**
     * Set error state
     */
    fun setError(error: String) {
        _state.update { it.copy(error = error) }
    }
    
    /**
     * Clear error state
     */
    fun clearError() {
        _state.update { it.copy(error = null) }
    }
    
    /**
     * Reset sleep timer state
     */
    fun reset() {
        timerJob?.cancel()
        timerJob = null
        // Replaces the whole state with defaults, unlike cancelSleepTimer, which keeps
        // playbackState and error and records no history event.
        _state.value = SleepTimerState()
    }
    
    /**
     * Internal countdown timer
     */
    private fun startCountdown(minutes: Int) {
        // Cancelling first keeps a restart from leaving two loops ticking against the same state.
        timerJob?.cancel()
        timerJob = scope.launch {
            // This counts seconds: 30 minutes gives 1800 one-second ticks, each passed on, rounded
            // up to whole minutes, as the new remaining value.
            var remaining = minutes * 60L // Convert to seconds
            
            // Checking isActive lets cancelSleepTimer stop the loop through state as well as
            // through the job.
            while (remaining > 0 && _state.value.isActive) {
                kotlinx.coroutines.delay(1000) // Wait 1 second
                // Rounding up: 61 seconds left gives (61+59)/60 = 2 minutes, 60 gives 1, and only
                // 0 gives 0.
                remaining--
                updateRemainingMinutes(((remaining + 59) / 60).toInt())
            }
            
            // Zero here means the full duration elapsed; a loop stopped early by isActive leaves
            // seconds over.
            if (remaining == 0L) {
                Napier.i("Sleep timer countdown finished", tag = "SleepTimer")
            }
        }
    }
}
