/*
 * Requests a password-reset code for an email and, on success, marks the view model's state as a
 * reset flow for that address. Unlike the login request, an invalid email only emits an event and
 * leaves the state's error field unchanged.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import com.draroren.librarian.util.UserErrors

class RequestPasswordResetOtpAction(
    private val email: String,
    private val viewModel: AuthViewModel
) {
    suspend operator fun invoke() {
        if (email.isBlank() || !viewModel.isValidEmail(email)) {
            viewModel._events.send(AuthEvent.PasswordResetError("Enter a valid email"))
            return
        }
        // The previous error is cleared here and is set again only if this request fails.
        viewModel._state.value = viewModel._state.value.copy(isLoading = true, error = null)
        try {
            // With allowSignup = false, a reset request never asks the server to create an
            // account.
            val response = viewModel.authRepository.requestEmailOtp(EmailOtpRequest(email = email, allowSignup = false, type = "password_reset"))
            // Login also sets otpRequestedForEmail; only isPasswordResetFlow tells the two
            // flows apart.
            viewModel._state.value = viewModel._state.value.copy(isLoading = false, isPasswordResetFlow = true, otpRequestedForEmail = email)
            viewModel._events.send(AuthEvent.PasswordResetEmailSent(response.message))
        } catch (e: Exception) {
            val userMessage = UserErrors.message(e)
            viewModel._state.value = viewModel._state.value.copy(isLoading = false, error = userMessage)
            // Both the invalid-email path and request failures emit PasswordResetError, never
            // SignInError.
            viewModel._events.send(AuthEvent.PasswordResetError(userMessage))
        }
    }
}
