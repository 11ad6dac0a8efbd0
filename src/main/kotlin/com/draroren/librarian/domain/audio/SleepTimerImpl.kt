package com.draroren.librarian.domain.audio

import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coroutine-based sleep timer.
 * Provides countdown timer with fade-out support and shake-to-extend functionality.
 */
class SleepTimerImpl(
    private val scope: CoroutineScope,
    private val onTimerExpired: suspend () -> Unit,
    private val onFadeOutStarted: suspend (volume: Float) -> Unit,
    private val getChapterRemainingTimeMs: suspend (Long) -> Long?
) : SleepTimer {
    
    private val _timerState = MutableStateFlow(SleepTimerState())
    override val timerState: StateFlow<SleepTimerState> = _timerState.asStateFlow()
    
    private var timerJob: Job? = null
    private var startTimeMs = 0L
    private var endTimeMs = 0L
    private var fadeOutStartMs = 0L
    private var fadeOutDurationMs = 0L
    private var originalRequestedDurationMs = 0L
    private var originalDurationMs = 0L
    
    override suspend fun start(durationMs: Long, fadeOutDurationMs: Long): Result<Unit> {
        return try {
            // Cancel any existing timer
            cancel()
            
            // Handle special duration constants (-1 and -2)
            val actualDurationMs = when (durationMs) {
                -1L, -2L -> {
                    // Ask the audio player for the remaining time of the requested target
                    val remaining = getChapterRemainingTimeMs(durationMs)
                    if (remaining != null && remaining > 0) {
                        remaining
                    } else {
                        // Fallback to 15 minutes if chapter info unavailable
                        Napier.w("Cannot determine chapter end time, defaulting to 15 minutes", tag = "SleepTimer")
                        900000L
                    }
                }
                else -> durationMs
            }
            
            // Zero and negative durations other than -1 and -2 end up here. Those two constants
            // fall back to 900000 ms (15 min) and never fail.
            if (actualDurationMs <= 0) {
                return Result.failure(IllegalArgumentException("Invalid duration: $actualDurationMs"))
            }
            
            // Store original duration settings for shake-to-revive
            originalRequestedDurationMs = durationMs
            originalDurationMs = actualDurationMs
            
            // Ensure fade-out doesn't exceed 50% of duration
            val maxFadeOut = (actualDurationMs / 2).coerceAtLeast(0)
            // Fade-out is capped at half the resolved duration: a 10 min timer with an 8 min fade
            // request fades for 5 min.
            val actualFadeOutMs = minOf(fadeOutDurationMs, maxFadeOut)
            
            startTimeMs = PlatformTime.currentTimeMillis()
            endTimeMs = startTimeMs + actualDurationMs
            fadeOutStartMs = endTimeMs - actualFadeOutMs
            this.fadeOutDurationMs = actualFadeOutMs
            
            // Initialize state
            _timerState.value = SleepTimerState(
                isActive = true,
                remainingTimeMs = actualDurationMs,
                totalTimeMs = actualDurationMs,
                isFadingOut = false
            )
            
            Napier.i(
                "Started sleep timer: duration=${actualDurationMs}ms (${actualDurationMs / 60000} min), " +
                "fadeOut=${fadeOutDurationMs}ms",
                tag = "SleepTimer"
            )
            
            // Start the timer coroutine
            timerJob = scope.launch {
                try {
                    // The loop also stops once another call resets the state to inactive, even if
                    // the job is still running.
                    while (isActive && _timerState.value.isActive) {
                        val currentTimeMs = PlatformTime.currentTimeMillis()
                        // Remaining time is always recomputed from endTimeMs, so addTime() only
                        // needs to move the end time.
                        val remaining = (endTimeMs - currentTimeMs).coerceAtLeast(0)
                        
                        // Check if we should start fade-out
                        if (currentTimeMs >= fadeOutStartMs && !_timerState.value.isFadingOut) {
                            Napier.d("Starting fade-out", tag = "SleepTimer")
                            _timerState.value = _timerState.value.copy(isFadingOut = true)
                        }
                        
                        // Calculate and apply fade-out volume
                        if (_timerState.value.isFadingOut) {
                            val fadeOutElapsed = currentTimeMs - fadeOutStartMs
                            // Progress runs from 0 to 1 across the fade window. With a 60 s fade,
                            // 15 s elapsed gives progress 0.25 and volume 0.75.
                            val fadeOutProgress = (fadeOutElapsed.toFloat() / this@SleepTimerImpl.fadeOutDurationMs).coerceIn(0f, 1f)
                            val volumeMultiplier = 1f - fadeOutProgress
                            onFadeOutStarted(volumeMultiplier)
                        }
                        
                        // Update remaining time
                        _timerState.value = _timerState.value.copy(remainingTimeMs = remaining)
                        
                        // Check if timer expired
                        if (remaining <= 0) {
                            Napier.i("Sleep timer expired, stopping playback", tag = "SleepTimer")
                            // State is reset before the callback, so observers already see an
                            // inactive timer when playback is stopped.
                            _timerState.value = SleepTimerState()
                            onTimerExpired()
                            break
                        }
                        
                        // Update every second, or faster during fade-out for smoother transitions
                        val updateIntervalMs = if (_timerState.value.isFadingOut) 100L else 1000L
                        delay(updateIntervalMs)
                    }
                } catch (e: CancellationException) {
                    // Expected when timer is cancelled
                    throw e
                } catch (e: Exception) {
                    Napier.e("Sleep timer error: ${e.message}", e, tag = "SleepTimer")
                    _timerState.value = SleepTimerState()
                }
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to start sleep timer: ${e.message}", e, tag = "SleepTimer")
            Result.failure(e)
        }
    }
    
    override suspend fun cancel(): Result<Unit> {
        return try {
            timerJob?.cancel()
            timerJob = null
            
            if (_timerState.value.isActive) {
                Napier.i("Sleep timer cancelled", tag = "SleepTimer")
            }
            
            _timerState.value = SleepTimerState()
            
            // Reset any fade-out volume adjustments
            onFadeOutStarted(1f)
            
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to cancel sleep timer: ${e.message}", tag = "SleepTimer")
            Result.failure(e)
        }
    }
    
    override suspend fun addTime(additionalTimeMs: Long): Result<Unit> {
        return try {
            if (!_timerState.value.isActive) {
                return Result.failure(IllegalStateException("No active sleep timer"))
            }
            
            // Update end time and fade-out start
            endTimeMs += additionalTimeMs
            // The stored, already capped fade length is kept, so the fade window only shifts later
            // in time.
            fadeOutStartMs = endTimeMs - fadeOutDurationMs
            
            // Update state
            val newTotalMs = _timerState.value.totalTimeMs + additionalTimeMs
            val newRemainingMs = _timerState.value.remainingTimeMs + additionalTimeMs
            
            _timerState.value = _timerState.value.copy(
                totalTimeMs = newTotalMs,
                remainingTimeMs = newRemainingMs,
                isFadingOut = false  // Cancel fade-out if it was in progress
            )
            
            // Reset volume
            onFadeOutStarted(1f)
            
            Napier.i(
                "Added ${additionalTimeMs / 60000} minutes to sleep timer, " +
                "new remaining: ${newRemainingMs / 60000} min",
                tag = "SleepTimer"
            )
            
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to add time to sleep timer: ${e.message}", tag = "SleepTimer")
            Result.failure(e)
        }
    }
    
    /**
     * Handle shake-to-revive or shake-to-extend gesture.
     * 
     * Behavior:
     * - If timer is in fade-out phase:
     *   Restart the timer with the originally requested duration (-1 is restarted as -2)
     * - If timer is running normally:
     *   Extend by 5 additional minutes, but cap total to not exceed the original
     *   "sleep in X minutes" setting (prevents abuse from rapid shaking)
     */
    override suspend fun handleShake(): Result<Unit> {
        if (!_timerState.value.isActive) {
            return Result.failure(IllegalStateException("No active sleep timer"))
        }
        
        return if (_timerState.value.isFadingOut) {
            // Timer is in fade-out phase - revive with original setting
            val newDuration = if (originalRequestedDurationMs == -1L) {
                -2L
            } else {
                originalRequestedDurationMs
            }
            
            Napier.i(
                "Reviving sleep timer on shake during fade out: newDuration=$newDuration",
                tag = "SleepTimer"
            )
            // Reviving goes through start(), which cancels this job and restores full volume
            // before the new countdown begins.
            start(newDuration)
        } else {
            // Normal timer running - add 5 minutes, but cap to original max
            // Calculate how close we are to the original duration
            // We don't want shakes to extend indefinitely beyond what the user originally requested
            
            val currentRemainingMs = _timerState.value.remainingTimeMs
            // Shakes only refill toward the original duration. Example: original 30 min with 27
            // min left allows 3 min; with 10 min left it allows 20 min, so the full 5 min is
            // added.
            val maxAllowedAddMs = (originalDurationMs - currentRemainingMs).coerceAtLeast(0)
            val fiveMinutesMs = 300000L
            // For a timer shorter than five minutes, one shake adds at most the original duration,
            // e.g. 2 min for a 2 min timer.
            val desiredAddMs = minOf(fiveMinutesMs, originalDurationMs)
            val actualAddMs = minOf(desiredAddMs, maxAllowedAddMs)
            
            if (actualAddMs > 0) {
                Napier.i(
                    "Extending sleep timer on shake: additionalTime=${actualAddMs}ms " +
                    "(desired=${desiredAddMs}ms, maxAllowed=${maxAllowedAddMs}ms)",
                    tag = "SleepTimer"
                )
                addTime(actualAddMs)
            } else {
                Napier.i(
                    "Shake extension ignored: already at or near initial setting " +
                    "(${currentRemainingMs}ms / ${originalDurationMs}ms)",
                    tag = "SleepTimer"
                )
                Result.success(Unit)
            }
        }
    }
}
