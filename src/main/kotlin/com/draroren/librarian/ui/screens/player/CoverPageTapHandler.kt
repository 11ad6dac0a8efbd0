/*
 * Turns a press that ends without the first pointer moving into a tap: it sends the toggle action
 * and sets the overlay flag.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Tap (without drag) toggles play/pause on the cover page.
 */
internal class CoverPageTapHandler(
	private val onAction: (String) -> Unit,
	private val showOverlay: MutableState<Boolean>,
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		awaitEachGesture {
			// requireUnconsumed = false starts tracking even when another handler has already
			// consumed the press.
			val down = awaitFirstDown(requireUnconsumed = false)
			var isDrag = false
			while (true) {
				val event = awaitPointerEvent()
				val change = event.changes.find { it.id == down.id }
				if (change != null) {
					if (change.positionChanged()) isDrag = true
					if (event.changes.none { it.pressed }) break
					continue
				}
				// If the first pointer drops out of the event, the gesture ends; without earlier
				// movement it still counts as a tap.
				break
			}
			if (!isDrag) {
				onAction("toggle-play-pause")
				showOverlay.value = true
			}
		}
	}
}
