/*
 * Toggles a lock from a press: an unlocked state locks at once, while unlocking needs a
 * five-second hold, during which the seconds left are published in unlockSecondsRemaining.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.draroren.librarian.util.PlatformTime

internal suspend fun PressGestureScope.handleLockPress(
    offset: Offset,
    isLocked: MutableState<Boolean>,
    unlockSecondsRemaining: MutableState<Int?>,
) {
    if (!isLocked.value) {
        isLocked.value = true
        return
    }

    unlockSecondsRemaining.value = 5
    val unlockStartedAt = PlatformTime.currentTimeMillis()
    val heldLongEnough = isHeldLongEnough(unlockStartedAt, unlockSecondsRemaining)

    if (heldLongEnough) {
        isLocked.value = false
    }
    // Cleared whether or not the hold succeeded, which ends the countdown.
    unlockSecondsRemaining.value = null
}
