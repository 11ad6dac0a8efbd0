/*
 * Drives the messages screens from one MessagesUiState. init starts collectors for received
 * messages, the unread count and messaging capabilities, then triggers a refresh. The other
 * methods toggle the filter, load people, mark messages read and send, and each writes its outcome
 * into the same state. Errors from refresh, loading people and sending are turned into text by
 * UserErrors.message and stored in error until clearError.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.dto.CommunityPersonDto
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Received messages (from the local store the repository keeps in sync), unread count, the people
 * one can write to, and sending.
 */
class MessagesViewModel(
    private val messageRepository: MessageRepository,
    private val loadPeople: suspend () -> Result<List<CommunityPersonDto>>,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            messageRepository.observeMessages(HistoryDirection.RECEIVED).collect { entries ->
                _uiState.update { it.copy(received = entries) }
            }
        }
        viewModelScope.launch {
            messageRepository.observeUnreadCount().collect { count -> _uiState.update { it.copy(unreadCount = count) } }
        }
        viewModelScope.launch {
            messageRepository.capabilities.collect { caps -> _uiState.update { it.copy(messaging = caps) } }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            // isRefreshing is cleared on the next line after either outcome.
            messageRepository.refresh().onFailure { e -> _uiState.update { it.copy(error = UserErrors.message(e)) } }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun toggleUnreadOnly() {
        _uiState.update { it.copy(unreadOnly = !it.unreadOnly) }
    }

    fun loadPeople() {
        viewModelScope.launch {
            // loadPeople here is the constructor's function value, not this method.
            loadPeople.invoke()
                .onSuccess { people -> _uiState.update { it.copy(people = people) } }
                .onFailure { e -> _uiState.update { it.copy(error = UserErrors.message(e)) } }
        }
    }

    /** Mark a received message read when it is opened. */
    fun markAsRead(entry: HistoryEntry) {
        // Entries that are not unread messages return here without a repository call.
        if (!entry.isUnreadMessage) return
        viewModelScope.launch { messageRepository.markAsRead(entry.remoteId) }
    }

    fun send(recipientId: Int, subject: String?, body: String, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true) }
            // A blank subject such as "  " is sent as null. onSent runs only on success, and
            // isSending is reset after either outcome.
            messageRepository.send(recipientId, subject?.ifBlank { null }, body)
                .onSuccess { onSent() }
                .onFailure { e -> _uiState.update { it.copy(error = UserErrors.message(e)) } }
            _uiState.update { it.copy(isSending = false) }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
