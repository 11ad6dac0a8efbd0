/*
 * Resets a password after checking, in order, the email format, the token, a minimum length of 8
 * and that both passwords match. Only the first failure is reported, as a PasswordResetError
 * event, and the state is left alone. A valid request sets loading, goes to the repository, and
 * ends with a success event carrying the server message or an error event.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.ResetPasswordRequest
import com.draroren.librarian.util.UserErrors

internal suspend fun AuthViewModel.resetPassword(
    email: String,
    token: String,
    password: String,
    confirmPassword: String
) {
    if (email.isBlank() || !isValidEmail(email)) {
        _events.send(AuthEvent.PasswordResetError("Enter a valid email"))
        return
    }
    if (token.isBlank()) {
        _events.send(AuthEvent.PasswordResetError("Reset token is required"))
        return
    }
    // A 7-character password stops here; 8 characters pass.
    if (password.length < 8) {
        _events.send(AuthEvent.PasswordResetError("Password must be at least 8 characters"))
        return
    }
    if (password != confirmPassword) {
        _events.send(AuthEvent.PasswordResetError("Passwords do not match"))
        return
    }
    // Clearing error drops any message left by an earlier failed attempt.
    _state.value = _state.value.copy(isLoading = true, error = null)
    try {
        val response = authRepository.resetPassword(
            ResetPasswordRequest(
                email = email,
                token = token,
                password = password,
                passwordConfirmation = confirmPassword
            )
        )
        _state.value = _state.value.copy(isLoading = false)
        _events.send(AuthEvent.PasswordResetSuccess(response.message))
    } catch (e: Exception) {
        val message = UserErrors.message(e)
        // The failure text is also kept in the state.
        _state.value = _state.value.copy(isLoading = false, error = message)
        _events.send(AuthEvent.PasswordResetError(message))
    }
}
