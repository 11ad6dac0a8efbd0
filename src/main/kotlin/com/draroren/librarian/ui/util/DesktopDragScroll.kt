package com.draroren.librarian.ui.util

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * Enables click-drag scrolling with a mouse on desktop.
 *
 * This modifier observes mouse drags on the Initial pass and translates movement along
 * [orientation] into `dispatchRawDelta` calls on the supplied [ScrollableState]. Gestures
 * that do not start with a mouse pointer are ignored.
 */
fun Modifier.desktopDragScroll(state: ScrollableState, orientation: Orientation): Modifier =
  pointerInput(state, orientation) {
    awaitEachGesture {
      // The Initial pass and requireUnconsumed = false let this see the press before children and
      // even if a child consumes it.
      val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
      if (down.type != PointerType.Mouse) return@awaitEachGesture

      while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // The gesture ends once the pointer that started it disappears from the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break

        val diff = change.positionChange()
        val axisDelta = when (orientation) {
          // Only movement along the dominant axis scrolls; for example, a change of (3, 5) scrolls
          // vertically by 5, and an exact tie scrolls neither way.
          Orientation.Horizontal -> if (abs(diff.x) > abs(diff.y)) diff.x else null
          Orientation.Vertical -> if (abs(diff.y) > abs(diff.x)) diff.y else null
        }

        if (axisDelta != null && axisDelta != 0f) {
          // Scroll opposite to the cursor movement (drag-to-scroll).
          state.dispatchRawDelta(-axisDelta)
          // Consuming on the Initial pass keeps children from also reacting to the drag; presses
          // without movement stay unconsumed.
          change.consume()
        }
      }
    }
  }
