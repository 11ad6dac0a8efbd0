/*
 * Makes Tab, Enter and numpad Enter move focus between register-form fields: forward normally,
 * backward with Shift. It works as a key-event callback and returns true to consume the keys it
 * handles.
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

class RegisterFocusKeyHandler(
    private val focusManager: FocusManager,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down moves focus, so each press moves it once and the key-up is not consumed.
        if (event.type != KeyEventType.KeyDown) return false
        return if (event.key == Key.Tab || event.key == Key.Enter || event.key == Key.NumPadEnter) {
            if (event.isShiftPressed) {
                focusManager.moveFocus(FocusDirection.Previous)
            } else {
                focusManager.moveFocus(FocusDirection.Next)
            }
            true
        } else {
            false
        }
    }
}
