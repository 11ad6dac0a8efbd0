package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LongPressReleaseHandler(
    private val onLongPressEnd: () -> Unit,
    private val longPressTriggered: MutableState<Boolean>,
) {
    // Clears the long-press flag on press and reports the end of a long press once it is released.
    @Suppress("ktlint:standard:function-naming")
    suspend operator fun PressGestureScope.invoke(offset: Offset) {
        // Reset at the start of every press, so a long press from an earlier gesture cannot end
        // this one.
        longPressTriggered.value = false
        val released = tryAwaitRelease()
        // tryAwaitRelease returns false when the gesture is cancelled, so in that case no end is
        // reported.
        if (longPressTriggered.value && released) {
            onLongPressEnd()
            longPressTriggered.value = false
        }
    }
}
