package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

import com.draroren.librarian.domain.settings.ProgressOverlayDirection

// Pointer-drag handling for the slider overlay.
//
// Changes are looked up by `down.id` rather than assuming the first
// tracked change is still this finger, so another pointer's position is
// never taken as this one's.
internal suspend fun AwaitPointerEventScope.sliderDragGesture(
    componentSize: IntSize,
    onDragStart: () -> Unit,
    onProgressChange: (Float) -> Unit,
    onDragEnd: (Float) -> Unit,
    direction: ProgressOverlayDirection,
) {
    // The press is taken even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A zero-size component would divide by zero in progressAt, so return before any callback
    // fires.
    if (componentSize.width <= 0) return
    if (componentSize.height <= 0) return
    fun progressAt(position: Offset): Float =
        when (direction) {
            // top === full, bottom === empty.
            ProgressOverlayDirection.VERTICAL -> 1f - (position.y / componentSize.height).coerceIn(0f, 1f)
            // For example, width 200 and x 50 give 0.25, and x -10 clamps to 0. Vertically, height
            // 200 and y 50 give 0.75.
            ProgressOverlayDirection.HORIZONTAL -> (position.x / componentSize.width).coerceIn(0f, 1f)
        }
    var dragging = false
    var finalProgress = progressAt(down.position)
    while (true) {
        val event = awaitPointerEvent()
        // Stop once this finger's change no longer appears in the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.positionChanged()) {
            if (!dragging) {
                dragging = true
                onDragStart()
            }
            finalProgress = progressAt(change.position)
            onProgressChange(finalProgress)
            change.consume()
        }
        // The loop ends only after every pointer is up, not just this one.
        if (event.changes.any { it.pressed }.not()) break
    }
    // A tap without movement reports progress once, with no start or end call.
    if (dragging) onDragEnd(finalProgress) else onProgressChange(finalProgress)
}
