/*
 * Starts the email-code login for one address by validating it, asking the repository to send a
 * code, and recording that address in the view model's state. Results reach the UI both as state
 * changes and as one-shot events on the view model's channel.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import com.draroren.librarian.util.UserErrors

class RequestOtpAction(
    private val email: String,
    private val viewModel: AuthViewModel
) {
    suspend operator fun invoke() {
        // Invalid input sets the error without setting the loading flag, so no request is made.
        if (email.isBlank() || !viewModel.isValidEmail(email)) {
            viewModel._state.value = viewModel._state.value.copy(error = "Enter a valid email")
            viewModel._events.send(AuthEvent.SignInError("Enter a valid email"))
            return
        }
        viewModel._state.value = viewModel._state.value.copy(isLoading = true, error = null)
        try {
            // With allowSignup = true, a login with an unknown email asks the server to
            // create the account.
            val response = viewModel.authRepository.requestEmailOtp(EmailOtpRequest(email = email, allowSignup = true, type = "login"))
            // isPasswordResetFlow is cleared so that a reset request made earlier does not cause
            // this code to be handled as a reset.
            viewModel._state.value = viewModel._state.value.copy(isLoading = false, otpRequestedForEmail = email, isPasswordResetFlow = false)
            viewModel._events.send(AuthEvent.OtpRequestSent(response.message))
        } catch (e: Exception) {
            val userMessage = UserErrors.message(e)
            viewModel._state.value = viewModel._state.value.copy(isLoading = false, error = userMessage)
            viewModel._events.send(AuthEvent.SignInError(userMessage))
        }
    }
}
