/*
 * Keyboard handler for the login form: Tab and Shift+Tab move focus, and Enter submits the current
 * username and password to AuthViewModel. It reads the field texts and the email-login toggle from
 * the shared MutableState holders at the moment of the key press, so submission uses what the form
 * shows at that time.
 */
package com.draroren.librarian.ui.screens.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.draroren.librarian.domain.auth.AuthViewModel

class LoginKeyHandler(
    private val focusManager: FocusManager,
    private val authViewModel: AuthViewModel,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val useEmailLoginState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are not consumed, so only the press triggers navigation or submission.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        return when (event.key) {
            Key.Tab -> {
                if (event.isShiftPressed) {
                    focusManager.moveFocus(FocusDirection.Previous)
                } else {
                    focusManager.moveFocus(FocusDirection.Next)
                }
                true
            }
            // Enter submits the login once both fields are filled in; the key is consumed either way
            Key.Enter, Key.NumPadEnter -> {
                // Blank means empty or whitespace-only, so a password of "   " blocks submission;
                // the values themselves are passed on untrimmed.
                if (usernameState.value.isNotBlank() && passwordState.value.isNotBlank()) {
                    // The toggle decides whether the username field text goes to email sign-in or
                    // username sign-in.
                    if (useEmailLoginState.value) {
                        authViewModel.signInWithEmailPassword(
                            usernameState.value,
                            passwordState.value
                        )
                    } else {
                        authViewModel.signInWithUsernamePassword(
                            usernameState.value,
                            passwordState.value
                        )
                    }
                }
                true
            }
            else -> false
        }
    }
}
