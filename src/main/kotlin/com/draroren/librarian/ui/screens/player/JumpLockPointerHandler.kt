/*
 * Consumes pointer events on the initial pass while the jump lock is active, and unlocks it once a
 * press is held long enough. Each loop waits for a press, seeds a countdown in whole seconds, then
 * launches a coroutine ticking every 100 ms that lowers the countdown and calls unlock when the
 * hold time has elapsed. Meanwhile the pointer loop keeps consuming events until no pointer is
 * pressed. Releasing early cancels the ticker and clears the countdown.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles pointer events while the jump lock is active.
 * On the initial pass, it consumes events so they are not delivered further.
 * It also starts/tracks a hold-to-unlock countdown.
 */
internal class JumpLockPointerHandler(
    private val lockState: JumpLockState,
    private val coroutineScope: CoroutineScope
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        while (true) {
            awaitPointerEventScope {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { change -> change.consume() }
            }

            val holdMs = lockState.config.unlockHoldMs
            val pressStart = PlatformTime.currentTimeMillis()
            var unlocked = false
            // Rounds up to whole seconds, e.g. 2500 ms gives 3.
            val initialSeconds = ((holdMs + 999L) / 1000L).toInt()
            lockState.countdownSeconds = initialSeconds

            val countdownJob = coroutineScope.launch {
                while (true) {
                    val elapsed = PlatformTime.currentTimeMillis() - pressStart
                    val remainingMs = holdMs - elapsed
                    // Clamped so the display never shows 0 or exceeds the starting value; e.g.
                    // 1200 ms remaining gives (1200+999)/1000 = 2.
                    val seconds = ((remainingMs + 999L) / 1000L).toInt().coerceIn(1, initialSeconds)
                    lockState.countdownSeconds = seconds

                    if (elapsed >= holdMs) {
                        unlocked = true
                        lockState.countdownSeconds = null
                        lockState.unlock()
                        break
                    }
                    delay(100L)
                }
            }

            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { change -> change.consume() }
                    val pressed = event.changes.any { it.pressed }
                    if (!pressed) {
                        break
                    }
                }
            }

            countdownJob.cancel()
            // After a successful unlock the ticker has already cleared the countdown itself.
            if (!unlocked) {
                lockState.countdownSeconds = null
            }
        }
    }
}
