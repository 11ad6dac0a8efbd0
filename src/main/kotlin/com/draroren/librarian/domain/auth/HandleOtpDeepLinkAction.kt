/*
 * Verifies a one-time email code received through a deep link and passes the server response to
 * the view model's sign-in handling. It writes the view model's state flow and event channel
 * directly, setting the loading flag before the network call.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier

class HandleOtpDeepLinkAction(
    private val token: String,
    private val viewModel: AuthViewModel
) {
    suspend operator fun invoke() {
        // A blank token returns before any state change, so no loading flag is set and no event is
        // sent.
        if (token.isBlank()) return
        viewModel._state.value = viewModel._state.value.copy(isLoading = true, error = null)
        try {
            val response = viewModel.authRepository.verifyEmailOtp(EmailOtpVerifyRequest(token = token))
            viewModel.handleSuccessfulAuth(response)
        } catch (e: Exception) {
            val userMessage = UserErrors.message(e)
            Napier.e("AuthViewModel: OTP deep link failed: ${e.message}", e)
            // On failure the same user-facing message goes into the state and into a SignInError
            // event, and the full exception is logged.
            viewModel._state.value = viewModel._state.value.copy(isLoading = false, error = userMessage)
            viewModel._events.send(AuthEvent.SignInError(userMessage))
        }
    }
}
