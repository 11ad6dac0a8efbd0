/*
 * Acts as a (KeyEvent) -> Boolean key handler that moves focus between form fields through the
 * given FocusManager. It returns true when it consumes a key and false to let the key pass on.
 */
package com.draroren.librarian.ui.screens.auth

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FocusKeyHandler(
    private val focusManager: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so each press moves focus once; key-up passes through
        // unconsumed.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        return when (event.key) {
            Key.Tab -> {
                // Shift+Tab goes back one field, plain Tab forward.
                if (event.isShiftPressed) {
                    focusManager.moveFocus(FocusDirection.Previous)
                } else {
                    focusManager.moveFocus(FocusDirection.Next)
                }
                true
            }
            // Enter advances to the next field instead of submitting
            Key.Enter, Key.NumPadEnter -> {
                focusManager.moveFocus(FocusDirection.Next)
                true
            }
            else -> false
        }
    }
}
