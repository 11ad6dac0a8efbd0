/*
 * Keeps the admin screen's user list and one user's tag filters as two observable state flows, and
 * reports one-off outcomes through a separate event flow. Each public method starts a coroutine
 * that calls AdminRepository. On success it folds the response into the current state, or on
 * failure it stores a readable message, logs it and emits an Error event. Stale results are
 * dropped: user loads compare a request counter, and tag-filter calls compare the user id
 * currently shown.
 */
package com.draroren.librarian.domain.admin

import com.draroren.librarian.data.remote.dto.AdminCreateUserRequest
import com.draroren.librarian.data.repository.AdminRepository
import com.draroren.librarian.util.ApiException
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.extractFirstValidationError
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdminViewModel(private val adminRepository: AdminRepository) {
    /**
     * SupervisorJob means a failure in one launched call does not cancel the others. Main
     * dispatching means every state write happens on one thread.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(AdminUsersState())
    val state: StateFlow<AdminUsersState> = _state.asStateFlow()

    /**
     * A buffered channel holds events until a collector reads them, and receiveAsFlow hands each
     * event to only one collector, so an event is handled once rather than replayed.
     */
    private val _events = Channel<AdminEvent>(Channel.BUFFERED)
    val events: Flow<AdminEvent> = _events.receiveAsFlow()

    private val _tagFiltersState = MutableStateFlow(AdminUserTagFiltersState())
    val tagFiltersState: StateFlow<AdminUserTagFiltersState> = _tagFiltersState.asStateFlow()

    /**
     * This counter is bumped by every loadUsers call, so only the latest call's result may reach
     * the state.
     */
    private var loadUsersRequest = 0

    fun loadUsers(search: String? = null, page: Int = 1) {
        // For example, call A gets id 1 and call B gets id 2. If A's response arrives after B has
        // started, 1 != 2, so A's result is discarded.
        val requestId = ++loadUsersRequest
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val response = adminRepository.getUsers(search, page)
                // The check comes after the suspend call because a newer load may have started
                // while this one waited.
                if (requestId != loadUsersRequest) return@launch
                _state.value = _state.value.copy(
                    isLoading = false,
                    users = response.users,
                    total = response.total,
                    page = response.page,
                    search = search ?: ""
                )
            } catch (e: Exception) {
                // A failure from an outdated load is dropped too, so it cannot overwrite the newer
                // load's result or error.
                if (requestId != loadUsersRequest) return@launch
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                _state.value = _state.value.copy(isLoading = false, error = message)
                _events.send(AdminEvent.Error(message))
            }
        }
    }

    fun createUser(name: String, email: String, username: String, role: String = "user") {
        if (name.isBlank() || email.isBlank() || username.isBlank()) {
            // send is a suspend function, so even this early validation error needs a coroutine.
            viewModelScope.launch {
                _events.send(AdminEvent.Error(UserErrors.forKind(UserErrorKind.INVALID_INPUT)))
            }
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val request = AdminCreateUserRequest(
                    name = name.trim(),
                    email = email.trim().lowercase(),
                    username = username.trim().lowercase(),
                    role = role,
                    sendOtpEmail = true
                )
                val response = adminRepository.createUser(request)
                // The new user is appended locally and the total is raised by one instead of
                // reloading the page, so the list can differ from the server's ordering or paging
                // until the next loadUsers.
                _state.value = _state.value.copy(
                    isLoading = false,
                    users = _state.value.users + response.user,
                    total = _state.value.total + 1
                )
                _events.send(AdminEvent.UserCreated(response.user))
            } catch (e: Exception) {
                // A refusal such as a taken e-mail is shown in the server's own words.
                val message = (e as? ApiException)?.responseBody?.let(::extractFirstValidationError) ?: UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                _state.value = _state.value.copy(isLoading = false, error = message)
                _events.send(AdminEvent.Error(message))
            }
        }
    }

    fun sendOtpToUser(userId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                adminRepository.sendOtpToUser(userId)
                _state.value = _state.value.copy(isLoading = false)
                _events.send(AdminEvent.OtpSent)
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                _state.value = _state.value.copy(isLoading = false, error = message)
                _events.send(AdminEvent.Error(message))
            }
        }
    }

    fun verifyUser(userId: String, role: String = "user") {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val response = adminRepository.verifyUser(userId, role)
                val updatedUser = response.user
                // When the response carries no user, the list is left as it was, but UserVerified
                // is still emitted.
                val users = if (updatedUser != null) {
                    // Only the entry with a matching id is replaced, and every other user keeps
                    // its position.
                    _state.value.users.map { if (it.id == updatedUser.id) updatedUser else it }
                } else {
                    _state.value.users
                }
                _state.value = _state.value.copy(isLoading = false, users = users)
                _events.send(AdminEvent.UserVerified)
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                _state.value = _state.value.copy(isLoading = false, error = message)
                _events.send(AdminEvent.Error(message))
            }
        }
    }

    fun generateLoginQrForUser(userId: String) {
        // isLoading is not touched here. The QR result is delivered only through the LoginQrReady
        // event, not through state.
        viewModelScope.launch {
            try {
                val qr = adminRepository.generateLoginQr(userId)
                _events.send(AdminEvent.LoginQrReady(qr))
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                _state.value = _state.value.copy(error = message)
                _events.send(AdminEvent.Error(message))
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    // ====== Tag Filters Management ======

    fun loadUserTagFilters(userId: String) {
        viewModelScope.launch {
            // The whole state is replaced rather than copied, so filters and any error from the
            // previously shown user are cleared at once.
            _tagFiltersState.value = AdminUserTagFiltersState(userId = userId, isLoading = true)
            try {
                val filters = adminRepository.getUserTagFilters(userId)
                // If another user's filters were requested while this call waited, this result
                // belongs to a screen that is no longer shown and is dropped.
                if (_tagFiltersState.value.userId != userId) return@launch
                _tagFiltersState.value = _tagFiltersState.value.copy(
                    isLoading = false,
                    tagFilters = filters
                )
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                if (_tagFiltersState.value.userId != userId) return@launch
                _tagFiltersState.value = _tagFiltersState.value.copy(isLoading = false, error = message)
            }
        }
    }

    fun addUserTagFilter(userId: String, tag: String, mode: String) {
        // A blank tag is ignored without any event or error. Otherwise the tag is sent trimmed.
        if (tag.isBlank()) return

        viewModelScope.launch {
            try {
                val newFilter = adminRepository.addUserTagFilter(userId, tag.trim(), mode)
                // The new filter is appended only if the same user is still shown.
                if (_tagFiltersState.value.userId != userId) return@launch
                _tagFiltersState.value = _tagFiltersState.value.copy(
                    tagFilters = _tagFiltersState.value.tagFilters + newFilter
                )
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                if (_tagFiltersState.value.userId != userId) return@launch
                _tagFiltersState.value = _tagFiltersState.value.copy(error = message)
            }
        }
    }

    fun deleteUserTagFilter(userId: String, filterId: Int) {
        viewModelScope.launch {
            try {
                adminRepository.deleteUserTagFilter(userId, filterId)
                // filterNot removes every filter with that id. If none matches, the list stays
                // unchanged.
                _tagFiltersState.value = _tagFiltersState.value.copy(
                    tagFilters = _tagFiltersState.value.tagFilters.filterNot { it.id == filterId }
                )
            } catch (e: Exception) {
                val message = UserErrors.message(e)
                Napier.e(message, e, tag = "AdminViewModel")
                // As in the other tag-filter calls, an error for a user no longer shown is not
                // stored.
                if (_tagFiltersState.value.userId != userId) return@launch
                _tagFiltersState.value = _tagFiltersState.value.copy(error = message)
            }
        }
    }

    fun clearTagFiltersError() {
        _tagFiltersState.value = _tagFiltersState.value.copy(error = null)
    }
}
