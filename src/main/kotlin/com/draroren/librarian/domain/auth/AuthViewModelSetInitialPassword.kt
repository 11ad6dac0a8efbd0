/*
 * Sets a first password using the same length and match rules as reset. Failures are sent as
 * PasswordChangeError events, and nothing is sent to the server. On success, loading ends and a
 * PasswordChanged event carries the server message. Any exception stores a user-facing message in
 * the state and sends it as an event.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.SetInitialPasswordRequest
import com.draroren.librarian.util.UserErrors

internal suspend fun AuthViewModel.setInitialPassword(
    password: String,
    passwordConfirmation: String
) {
    if (password.length < 8) {
        _events.send(AuthEvent.PasswordChangeError("Password must be at least 8 characters"))
        return
    }
    if (password != passwordConfirmation) {
        _events.send(AuthEvent.PasswordChangeError("Passwords do not match"))
        return
    }
    // Clearing error first means a message from an earlier failure does not linger.
    _state.value = _state.value.copy(isLoading = true, error = null)
    try {
        val response = authRepository.setInitialPassword(
            SetInitialPasswordRequest(
                password = password,
                passwordConfirmation = passwordConfirmation
            )
        )
        // The initial password is set, so the setup requirement is cleared as well
        _state.value = _state.value.copy(isLoading = false, mustChangePassword = false)
        _events.send(AuthEvent.PasswordChanged(response.message))
    } catch (e: Exception) {
        // On failure mustChangePassword keeps its current value, so setup is still required.
        val message = UserErrors.message(e)
        _state.value = _state.value.copy(isLoading = false, error = message)
        _events.send(AuthEvent.PasswordChangeError(message))
    }
}
