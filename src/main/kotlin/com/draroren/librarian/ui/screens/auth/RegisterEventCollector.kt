/*
 * Turns authentication events from a flow into register-screen reactions. A sign-in success runs
 * the success callback, and a sign-in error shows its message in a long snackbar. A
 * pending-approval result shows its message and then goes to login. Other event types are ignored.
 */
package com.draroren.librarian.ui.screens.auth

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.auth.AuthEvent
import kotlinx.coroutines.flow.FlowCollector

class RegisterEventCollector(
    private val onRegisterSuccess: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateToLogin: () -> Unit,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.SignInSuccess -> onRegisterSuccess()
            is AuthEvent.SignInError -> snackbarHostState.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Long,
            )

            is AuthEvent.RegistrationPendingApproval -> {
                snackbarHostState.showSnackbar(
                    message = value.message,
                    duration = SnackbarDuration.Long,
                )
                // showSnackbar suspends until the snackbar is dismissed or times out, so
                // navigation to login waits until the message has been shown.
                onNavigateToLogin()
            }
            else -> {}
        }
    }
}
