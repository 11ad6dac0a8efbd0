/*
 * Reloads the current user from the API and pushes it to both the auth view model and the UI
 * state.
 */
package com.draroren.librarian.ui.screens.profile

import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileViewModel.refreshUserProfile() {
    try {
        val userFromApi = withContext(Dispatchers.Default) { fetchUserFromApi() }
        // A null user returns early, so neither of them changes.
        authViewModel.updateUser(userFromApi ?: return)
        _uiState.value = _uiState.value.copy(user = userFromApi)
    } catch (e: Exception) {
        // Exceptions are logged as warnings and not rethrown.
        Napier.w(message = "Failed to fetch user profile", throwable = e, tag = "ProfileViewModel")
    }
}
