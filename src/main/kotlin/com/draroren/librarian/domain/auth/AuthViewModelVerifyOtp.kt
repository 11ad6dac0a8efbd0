/*
 * Submits a six-character emailed code together with the email. A wrong length sets state.error
 * and sends a SignInError event. Otherwise the result or exception goes to a handler.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest

internal suspend fun AuthViewModel.verifyOtp(code: String, email: String) {
    // Six spaces fail because of isBlank, but digits are not checked.
    if (code.isBlank() || code.length != 6) {
        _state.value = _state.value.copy(error = "Please enter the 6-digit code")
        _events.send(AuthEvent.SignInError("Please enter the 6-digit code"))
        return
    }
    _state.value = _state.value.copy(isLoading = true, error = null)
    try {
        val authResponse = authRepository.verifyEmailOtp(
            EmailOtpVerifyRequest(email = email, token = code)
        )
        handleSuccessfulAuth(authResponse)
    } catch (e: Exception) {
        handleOtpError(e, email)
    }
}
