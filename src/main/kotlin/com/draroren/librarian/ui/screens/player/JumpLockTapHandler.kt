package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tap handler for jump lock button.
 * Implements the unlock behavior with visual countdown.
 */
class JumpLockTapHandler(
    private val jumpLockState: JumpLockState,
    private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                val holdMs = jumpLockState.config.unlockHoldMs
                val startTime = PlatformTime.currentTimeMillis()

                // Initialize countdown state
                jumpLockState.countdownSeconds = ((holdMs + 999) / 1000).toInt()

                coroutineScope.launch {
                    // Start the release wait in background
                    val releaseJob = async { tryAwaitRelease() }

                    // Start countdown updater
                    val countdownJob =
                        launch {
                            // Ticks every 100 ms until the release wait completes or is cancelled.
                            while (releaseJob.isActive) {
                                val elapsed = PlatformTime.currentTimeMillis() - startTime
                                val remaining = holdMs - elapsed
                                // Rounds up to whole seconds and clamps to 1..initial, so the
                                // display never shows 0 while held; e.g. holdMs 2500, elapsed 1600
                                // → remaining 900 → shows 1.
                                val seconds = ((remaining + 999) / 1000).toInt().coerceIn(1, ((holdMs + 999) / 1000).toInt())
                                jumpLockState.countdownSeconds = seconds
                                delay(100)
                            }
                        }

                    // Wait for either release or timeout
                    val result =
                        withTimeoutOrNull(holdMs) {
                            // await finishes when the pointer is released or the press is
                            // cancelled; either way the hold ended early.
                            releaseJob.await()
                            false // Released before timeout - don't unlock
                        } ?: true // Timeout - hold completed, unlock

                    // Cleanup
                    countdownJob.cancel()
                    // On timeout the pointer is still down, so the pending release wait is stopped
                    // here.
                    releaseJob.cancel()
                    // null clears the countdown before any unlock.
                    jumpLockState.countdownSeconds = null

                    // If we held for the full duration, unlock!
                    if (result) {
                        jumpLockState.unlock()
                    }
                }
            },
        )
    }
}
