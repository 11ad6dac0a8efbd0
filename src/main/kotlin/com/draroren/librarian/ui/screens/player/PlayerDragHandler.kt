/*
 * Moves the floating player while the user drags it, then stores where it ends up. Each drag delta
 * arrives in pixels, is converted to Dp through density, and is added to the shared offsetStateX
 * and offsetStateY, so the view follows the finger. When the drag ends, the offsets are clamped to
 * the bounds and saved through the settings manager in a coroutine on the given scope. A cancelled
 * drag saves nothing.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.draroren.librarian.domain.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Encapsulates drag gesture handling for the floating player.
 */
internal class PlayerDragHandler(
    private val density: Density,
    private val scope: CoroutineScope,
    private val offsetStateX: MutableState<Float>,
    private val maxWidth: Dp,
    private val offsetStateY: MutableState<Float>,
    private val maxHeight: Dp,
    private val settingsManager: SettingsManager,
    private val isPortrait: Boolean
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        var dragAmountX = 0f
        var dragAmountY = 0f

        // During the drag, the live offsets are not clamped; only the saved values are. For
        // example, a maxWidth of 360dp allows a saved X from 0 to 260, and a maxHeight of 640dp
        // allows a saved Y from 0 to 590.
        detectDragGestures(
            onDragStart = {
                dragAmountX = 0f
                dragAmountY = 0f
            },
            onDragEnd = {
                // Check boundaries before saving position
                val finalX = offsetStateX.value.coerceIn(
                    minimumValue = 0f,
                    maximumValue = maxWidth.value - 100f
                )
                val finalY = offsetStateY.value.coerceIn(
                    minimumValue = 0f,
                    maximumValue = maxHeight.value - 50f
                )

                // Save position only when drag ends
                scope.launch {
                    // The save is launched on scope because onDragEnd is not a suspend callback;
                    // isPortrait is passed along with the clamped position.
                    saveSleepTimerBubblePosition(settingsManager, finalX, finalY, isPortrait)
                }
            },
            onDragCancel = { },
            onDrag = { change, dragAmount ->
                change.consume()

                // Convert pixels to Dp for offset
                val dx = with(density) { dragAmount.x.toDp().value }
                val dy = with(density) { dragAmount.y.toDp().value }

                dragAmountX += dragAmount.x
                dragAmountY += dragAmount.y

                offsetStateX.value = offsetStateX.value + dx
                offsetStateY.value = offsetStateY.value + dy
            }
        )
    }
}
