/*
 * Races the press release against a five-second timeout while a sibling coroutine updates the
 * countdown, returning true only when the timeout wins.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PressGestureScope.isHeldLongEnough(
    unlockStartedAt: Long,
    unlockSecondsRemaining: MutableState<Int?>,
): Boolean = coroutineScope {
    val released = async { awaitPressRelease() }
    val countdown = launch { runUnlockCountdown(released, unlockStartedAt, unlockSecondsRemaining) }
    // A timeout means the press was still held after five seconds.
    val completed = withTimeoutOrNull(5_000) { awaitReleaseCompleted(released) } ?: true
    // coroutineScope waits for its children, so both must be cancelled or this call would not
    // return until the finger lifts.
    countdown.cancel()
    released.cancel()
    completed
}
