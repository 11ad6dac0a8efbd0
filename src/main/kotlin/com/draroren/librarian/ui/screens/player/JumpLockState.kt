package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf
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

/**
 * CompositionLocal providing JumpLockState to the component tree.
 */
val LocalJumpLockState = compositionLocalOf<JumpLockState?> { null }

/**
 * Checks if an action is a large jump that should be blocked when locked.
 * Returns true for: prev-chapter, next-chapter, skip-forward/backward actions > 30s.
 */
fun isLargeJumpAction(action: String): Boolean {
    // Matching is exact and case-sensitive; any unrecognised action returns false.
    return when {
        // Chapter navigation
        action == "prev-chapter" || action == "next-chapter" -> true
        // 60-second skips
        action == "skip-forward-60" || action == "skip-backward-60" -> true
        // 600-second skips
        action == "skip-forward-600" || action == "skip-backward-600" -> true
        // Skip actions > 30s count as large jumps
        action.startsWith("skip-forward:") -> {
            // A missing or non-numeric suffix parses as 0, so "skip-forward:abc" is not blocked.
            val seconds = action.substringAfter("skip-forward:").toIntOrNull() ?: 0
            // Exactly 30 seconds is allowed; 31 and above counts as large.
            seconds > 30
        }
        action.startsWith("skip-backward:") -> {
            val seconds = action.substringAfter("skip-backward:").toIntOrNull() ?: 0
            seconds > 30
        }
        else -> false
    }
}
