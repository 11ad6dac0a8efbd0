/*
 * Wraps a dismiss callback as a Compose pointer-input handler that reacts to taps.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Any tap dismisses the dialog.
class DismissOnTap(
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening until cancelled, so each tap calls onDismiss again.
        detectTapGestures(onTap = { onDismiss() })
    }
}
