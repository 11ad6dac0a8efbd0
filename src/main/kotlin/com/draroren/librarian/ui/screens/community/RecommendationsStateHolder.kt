/*
 * Keeps the community recommendations screen state in one StateFlow and changes it from coroutines
 * launched in the given scope. load refreshes the mode first and fetches the inbox, sent items,
 * settings and notification preferences only in FULL mode, keeping earlier values for any fetch
 * that fails. respond and dismiss go through mutate, which tracks in-flight ids in pendingIds. The
 * setting changes replace stored settings or preferences only on success.
 */
package com.draroren.librarian.ui.screens.community

import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.community.CommunityMode
import com.draroren.librarian.domain.community.NotificationDelivery
import com.draroren.librarian.domain.community.RecommendationReaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecommendationsStateHolder(
    private val repository: CommunityRepository,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(RecommendationsUiState())
    val state: StateFlow<RecommendationsUiState> = _state.asStateFlow()

    fun load() {
        scope.launch {
            _state.update { it.copy(isLoading = true, loadFailed = false) }
            val mode = repository.refreshStatus()
            // In any other mode nothing else is fetched, so inbox, sent, settings and preferences
            // keep their previous values.
            if (mode != CommunityMode.FULL) {
                _state.update { it.copy(isLoading = false, mode = mode) }
                return@launch
            }
            val inbox = repository.inbox()
            val sent = repository.sent()
            val settings = repository.settings().getOrNull()
            // A failed call becomes an empty map, and ifEmpty below then keeps the old
            // preferences; a successful empty map is treated the same way.
            val preferences = repository.notificationPreferences().getOrNull() ?: emptyMap()
            _state.update {
                it.copy(
                    isLoading = false,
                    mode = mode,
                    loadFailed = inbox.isFailure || sent.isFailure,
                    inbox = inbox.getOrDefault(it.inbox),
                    sent = sent.getOrDefault(it.sent),
                    settings = settings ?: it.settings,
                    preferences = preferences.ifEmpty { it.preferences }
                )
            }
            // Runs after the state update and only when the inbox fetch succeeded; its result is
            // not checked.
            if (inbox.isSuccess) repository.markAllRead()
        }
    }

    fun respond(recommendationId: Int, reaction: RecommendationReaction?, reply: String?) {
        mutate(recommendationId) {
            repository.respond(recommendationId, reaction, reply).onSuccess { updated ->
                _state.update { state ->
                    state.copy(inbox = state.inbox.map {
                        // Replacing by id keeps list order; if no item matches, the list is
                        // unchanged.
                        if (it.id == updated.id) updated else it
                    })
                }
            }
        }
    }

    fun dismiss(recommendationId: Int) {
        mutate(recommendationId) {
            repository.dismiss(recommendationId).onSuccess {
                _state.update { state ->
                    state.copy(inbox = state.inbox.filterNot { it.id == recommendationId })
                }
            }
        }
    }

    fun setShareProgress(enabled: Boolean) {
        scope.launch {
            repository.setShareProgress(enabled).onSuccess { settings ->
                _state.update { it.copy(settings = settings) }
            }
        }
    }

    fun setNotificationPreference(type: String, delivery: NotificationDelivery) {
        scope.launch {
            repository.setNotificationPreference(type, delivery).onSuccess { prefs ->
                _state.update { it.copy(preferences = prefs) }
            }
        }
    }

    // Ignores a new action while one for the same recommendation is still running.
    private fun mutate(recommendationId: Int, action: suspend () -> Unit) {
        if (_state.value.pendingIds.contains(recommendationId)) return
        _state.update { it.copy(pendingIds = it.pendingIds + recommendationId) }
        scope.launch {
            try {
                action()
            } finally {
                // Running in finally clears the id even when the action throws or is cancelled, so
                // the item is not left blocked.
                _state.update { it.copy(pendingIds = it.pendingIds - recommendationId) }
            }
        }
    }
}
