package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tracks the press state of an element.
 *
 * Uses [PointerEventPass.Initial] so the press state is set before the event
 * reaches child elements, and also reacts to downs that were already consumed.
 */
internal class PressGestureHandler(
    private val isPressed: MutableState<Boolean>
) : PointerInputEventHandler {
    /**
     * Each gesture sets the press on its first down and clears it when that gesture ends, then
     * waits for the next one.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Accepts a down even if it is already consumed, so the press still registers.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            isPressed.value = true
            waitForUpOrCancellation(pass = PointerEventPass.Initial)
            // Also reached when the gesture is cancelled (null result), so cancellation clears the
            // press too.
            isPressed.value = false
        }
    }
}
