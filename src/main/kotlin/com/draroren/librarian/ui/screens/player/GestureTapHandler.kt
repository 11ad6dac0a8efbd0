/*
 * Turns taps on a composable into action strings: a short tap sends tapAction, a long press sends
 * the map's longPress action, and releasing after that long press sends the matching stop action.
 * The three detectTapGestures callbacks share the longPressTriggered flag, which onPress clears at
 * each press start, onLongPress sets, and onTap reads.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.draroren.librarian.domain.player2.GestureMap

/**
 * Tap handler for gesture detection: tap, long press and release after a long press.
 */
class GestureTapHandler(
    private val gestures: GestureMap,
    private val longPressTriggered: MutableState<Boolean>,
    private val onAction: (String) -> Unit,
    private val tapAction: String?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                longPressTriggered.value = false
                val handled = tryAwaitRelease()
                if (longPressTriggered.value && handled) {
                    // Reached only when a long press fired and tryAwaitRelease returned true,
                    // meaning the pointer was released rather than the gesture cancelled.
                    gestures.longPress?.let { action ->
                        // Convert start-action to stop-action for hold behavior
                        val stopAction = action.replace("start-", "stop-")
                        // For example, "start-seek" becomes "stop-seek"; an action without
                        // "start-" is unchanged, so nothing is sent.
                        if (stopAction != action) {
                            onAction(stopAction)
                        }
                    }
                    longPressTriggered.value = false
                }
            },
            onTap = {
                if (!longPressTriggered.value) {
                    // A null tapAction makes taps do nothing.
                    tapAction?.let { action ->
                        onAction(action)
                    }
                }
            },
            onLongPress = {
                longPressTriggered.value = true
                gestures.longPress?.let { action ->
                    onAction(action)
                }
            },
        )
    }
}
