/*
 * Builds a pointer handler that passes a tap or long press to onAction with its configured action
 * string, and ignores the gesture when that action is null.
 */
package com.draroren.librarian.ui.screens.player.gallery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

fun tapAndLongPressHandler(
  longPressAction: String?,
  onAction: (String) -> Unit,
  tapAction: String?,
): PointerInputEventHandler =
  PointerInputEventHandler {
    detectTapGestures(
      onLongPress = { longPressAction?.let(onAction) },
      onTap = { tapAction?.let(onAction) },
    )
  }
