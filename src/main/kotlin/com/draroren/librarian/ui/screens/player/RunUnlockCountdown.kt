/*
 * Refreshes the whole seconds left every 100 ms until the release wait finishes or the coroutine
 * is cancelled.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.util.PlatformTime

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

internal suspend fun runUnlockCountdown(
    released: Deferred<Boolean>,
    unlockStartedAt: Long,
    unlockSecondsRemaining: MutableState<Int?>,
) {
    while (released.isActive) {
        val elapsed = PlatformTime.currentTimeMillis() - unlockStartedAt
        val remaining = 5_000L - elapsed
        // Rounds up and clamps: 1200 ms elapsed leaves 3800, shown as 4, and past 5000 ms it stays
        // at 1.
        unlockSecondsRemaining.value = ((remaining + 999L) / 1000L).toInt().coerceIn(1, 5)
        delay(100)
    }
}
