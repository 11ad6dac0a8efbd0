/*
 * Keeps one HistoryUiState for the history screen. Two collectors started in init copy the
 * received and sent lists from the repository into it. select records which direction is shown,
 * and refresh asks the repository to update while tracking progress and failure.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.community.CommunityHistoryRepository
import com.draroren.librarian.domain.community.HistoryDirection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Sent and received messages and recommendations, from the local history store. */
class HistoryViewModel(
    private val repository: CommunityHistoryRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // update applies each copy atomically, so the received and sent collectors never
            // overwrite each other's list.
            repository.observe(HistoryDirection.RECEIVED).collect { list -> _uiState.update { it.copy(received = list) } }
        }
        viewModelScope.launch {
            repository.observe(HistoryDirection.SENT).collect { list -> _uiState.update { it.copy(sent = list) } }
        }
        refresh()
    }

    fun select(direction: HistoryDirection) {
        _uiState.update { it.copy(direction = direction) }
    }

    fun refresh() {
        viewModelScope.launch {
            // The failure flag is cleared at the start, so an earlier failure does not show during
            // a new attempt.
            _uiState.update { it.copy(isRefreshing = true, refreshFailed = false) }
            val failed = repository.refresh().isFailure
            _uiState.update { it.copy(isRefreshing = false, refreshFailed = failed) }
        }
    }
}
