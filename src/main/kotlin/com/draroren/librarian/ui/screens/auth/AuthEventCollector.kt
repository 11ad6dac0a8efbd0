/*
 * Turns authentication events into UI reactions: a successful sign-in calls the supplied callback,
 * and OTP, sign-in error and password-reset events show their message in a long snackbar. As a
 * FlowCollector it is handed to a flow's collect, so events are handled one at a time, in order,
 * on the collecting coroutine.
 */
package com.draroren.librarian.ui.screens.auth

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.auth.AuthEvent

import kotlinx.coroutines.flow.FlowCollector

class AuthEventCollector(
    private val onSignInSuccess: () -> Unit,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<AuthEvent> {
    /**
     * showSnackbar suspends until the snackbar is dismissed or times out, so the next event waits
     * until then.
     */
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.SignInSuccess -> onSignInSuccess()
            is AuthEvent.OtpRequestSent -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long
            )
            is AuthEvent.SignInError -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long
            )
            is AuthEvent.PasswordResetEmailSent -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long
            )
            is AuthEvent.PasswordResetSuccess -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long
            )
            is AuthEvent.PasswordResetError -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long
            )
            else -> {}
        }
    }
}
