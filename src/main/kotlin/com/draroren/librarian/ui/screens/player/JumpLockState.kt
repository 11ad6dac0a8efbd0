package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draroren.librarian.domain.player2.JumpLockConfig

/**
 * Represents the jump lock state for the player.
 */
class JumpLockState(
    val config: JumpLockConfig
) {
    /**
     * Whether jump lock is currently enabled.
     */
    var isLocked by mutableStateOf(false)

    /**
     * Countdown seconds remaining before auto-unlock.
     * Null when not counting down.
     */
    var countdownSeconds by mutableStateOf<Int?>(null)

    /**
     * Enable jump lock mode.
     */
    fun lock() {
        isLocked = true
        // Locking clears any countdown, so a fresh lock never starts with an auto-unlock pending.
        countdownSeconds = null
    }

    /**
     * A tap on a locked control: briefly shows the hold-to-unlock seconds as a hint.
     */
    suspend fun handleLockedTap() {
        countdownSeconds = ((config.unlockHoldMs + 999) / 1000).toInt()
        kotlinx.coroutines.delay(1_500)
        countdownSeconds = null
    }

    /**
     * Disable jump lock mode (unlock).
     */
    fun unlock() {
        isLocked = false
        // Unlocking also clears the countdown so a stale value cannot carry into the next lock.
        countdownSeconds = null
    }
}
