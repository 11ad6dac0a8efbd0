/*
 * Handles one touch gesture, from the first press until every pointer lifts. Pinch changes the
 * scale, which stays between 1 and 5, and drag moves an offset that is kept within bounds. The
 * caller owns the scale, layout size and offset state, so each event reads the latest values and
 * writes its results back. Bounds come from zoomPanBounds when both the intrinsic and the layout
 * size are known, and from the container size otherwise.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

internal suspend fun AwaitPointerEventScope.handleZoomAndPan(
    onScaleChanged: (Float) -> Unit,
    intrinsic: Size?,
    crop: Boolean,
    scale: MutableFloatState,
    imageSize: MutableState<IntSize>,
    offset: MutableState<Offset>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the press.
    awaitFirstDown(requireUnconsumed = false)

    do {
        val event = awaitPointerEvent()

        val zoomChange = event.calculateZoom()
        val panChange = event.calculatePan()
        val isMultitouch = event.changes.size > 1

        // For example, scale 4 with zoomChange 1.5 gives 6, which is clamped to 5; onScaleChanged
        // fires only when the value actually changes.
        val newScale = (scale.floatValue * zoomChange).coerceIn(minimumValue = 1f, maximumValue = 5f)
        if (newScale != scale.floatValue) {
            scale.floatValue = newScale
            onScaleChanged(scale.floatValue)
        }

        // One-finger drags at scale 1 are neither applied nor consumed, so other handlers still
        // receive them.
        if (isMultitouch || scale.floatValue > 1f) {
            // In the fallback, layout width 400 at scale 3 gives 400 * (3 - 1) / 2 = 400, so x
            // stays within ±400.
            val maxAllowed = if (intrinsic != null &&
                imageSize.value.width > 0 &&
                imageSize.value.height > 0
            ) {
                zoomPanBounds(
                    imageSize.value.width.toFloat(),
                    imageSize.value.height.toFloat(),
                    intrinsic.width,
                    intrinsic.height,
                    scale.floatValue,
                    crop,
                )
            } else {
                // Intrinsic or layout size unknown — use container-relative bounds
                Size(
                    width = imageSize.value.width * (scale.floatValue - 1f) / 2f,
                    height = imageSize.value.height * (scale.floatValue - 1f) / 2f,
                )
            }
            val currentOffset = offset.value
            // Pan delta is multiplied by the current scale and clamped to the bounds
            val newX = (currentOffset.x + panChange.x * scale.floatValue).coerceIn(
                minimumValue = -maxAllowed.width,
                maximumValue = maxAllowed.width,
            )
            val newY = (currentOffset.y + panChange.y * scale.floatValue).coerceIn(
                minimumValue = -maxAllowed.height,
                maximumValue = maxAllowed.height,
            )
            offset.value = Offset(newX, newY)

            // Consuming the changes keeps other handlers from also acting on this zoom or pan.
            event.changes.forEach {
                it.consume()
            }
        }
    } while (event.changes.any { it.pressed })
}
