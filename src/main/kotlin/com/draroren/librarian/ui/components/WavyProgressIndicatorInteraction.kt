/*
 * Converts one pointer press and any drag on a composable into horizontal progress callbacks. The
 * down position seeds the value, each move updates it, and a final onProgressChange fires when the
 * gesture ends.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

// Tracks one press/drag gesture along the horizontal axis and reports progress in 0..1.
internal suspend fun AwaitPointerEventScope.awaitDragGesture(
    onDragStart: (() -> Unit)?,
    onDragProgress: ((Float) -> Unit)?,
    onProgressChange: (Float) -> Unit,
    onDragEnd: (() -> Unit)?,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dragStarted = false
    // Progress is x over width, clamped: with width 200, x 50 gives 0.25.
    var lastProgress = (down.position.x / size.width).coerceIn(0f, 1f)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.positionChanged()) {
            if (!dragStarted) {
                dragStarted = true
                onDragStart?.invoke()
            }
            lastProgress = (change.position.x / size.width).coerceIn(0f, 1f)
            // A non-null onDragProgress takes live updates instead of onProgressChange.
            onDragProgress?.invoke(lastProgress) ?: onProgressChange(lastProgress)
            change.consume()
        }
        if (event.changes.none { it.pressed }) break
    }

    // Always reports the last value, so a tap without movement still reports the down position.
    onProgressChange(lastProgress)
    if (dragStarted) {
        onDragEnd?.invoke()
    }
}
