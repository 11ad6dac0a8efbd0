/*
 * A view model that edits the signed-in user's name and email. Its state is seeded once from
 * AuthViewModel's current user. Setters replace one field and clear saved. save sends the trimmed
 * values through AuthRepository; on success it copies them into AuthViewModel's user and sets
 * saved, and on failure it stores a user-facing error message.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.dto.UpdateProfileRequest
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * saved turns true only after a successful save and goes back to false on the next edit; the
 * screen watches it to leave.
 */
data class ProfileEditUiState(
    val name: String = "",
    val email: String = "",
    val isSaving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)

/** Edits the signed-in user's name and email; on success the signed-in user is updated too. */
class ProfileEditViewModel(
    private val authRepository: AuthRepository,
    private val authViewModel: AuthViewModel,
) : ViewModel() {
    /**
     * Read once at construction, so later changes to the signed-in user are not reflected; with no
     * user, both fields start empty.
     */
    private val _uiState = MutableStateFlow(
        authViewModel.state.value.user.let { ProfileEditUiState(name = it?.name.orEmpty(), email = it?.email.orEmpty()) }
    )
    val uiState: StateFlow<ProfileEditUiState> = _uiState.asStateFlow()

    /**
     * Clearing saved on each edit means a later successful save flips the flag from false to true
     * again.
     */
    fun setName(name: String) { _uiState.value = _uiState.value.copy(name = name, saved = false) }
    fun setEmail(email: String) { _uiState.value = _uiState.value.copy(email = email, saved = false) }

    /**
     * The request uses the state captured here, so edits typed while it runs are not sent, though
     * they stay in the form.
     */
    fun save() {
        val state = _uiState.value
        _uiState.value = state.copy(isSaving = true, error = null)
        viewModelScope.launch {
            authRepository.updateProfile(UpdateProfileRequest(name = state.name.trim(), email = state.email.trim()))
                .onSuccess {
                    // With no signed-in user the local copy is not updated, yet saved is still
                    // set.
                    authViewModel.state.value.user?.let { user ->
                        authViewModel.updateUser(user.copy(name = state.name.trim(), email = state.email.trim()))
                    }
                    _uiState.value = _uiState.value.copy(isSaving = false, saved = true)
                }
                .onFailure { e -> _uiState.value = _uiState.value.copy(isSaving = false, error = UserErrors.message(e)) }
        }
    }
}
