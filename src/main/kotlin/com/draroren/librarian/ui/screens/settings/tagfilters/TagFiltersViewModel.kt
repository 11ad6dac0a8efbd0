/*
 * Keeps the tag-filter settings screen state in one StateFlow and changes it through repository
 * calls, each launched in its own coroutine on viewModelScope. Loading replaces the whole list,
 * while adding and deleting patch the list already in memory. Every failure is logged and stored
 * in error until clearError or the next load resets it.
 */
package com.draroren.librarian.ui.screens.settings.tagfilters

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TagFiltersViewModel(
    private val bookRepository: BookRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TagFiltersUiState())
    val uiState: StateFlow<TagFiltersUiState> = _uiState.asStateFlow()

    fun loadTagFilters() {
        viewModelScope.launch {
            // Clearing error here drops a message left by an earlier failure before the retry
            // starts.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val filters = bookRepository.getMyTagFilters()
                // The server's list replaces the local one wholesale, discarding any filters added
                // locally before.
                _uiState.value = _uiState.value.copy(isLoading = false, tagFilters = filters)
            } catch (e: Exception) {
                val msg = UserErrors.message(e)
                Napier.e(msg, e, "TagFiltersViewModel")
                // On failure the previously shown filters stay; only the loading flag and error
                // change.
                _uiState.value = _uiState.value.copy(isLoading = false, error = msg)
            }
        }
    }

    fun addTagFilter(tag: String, mode: String) {
        val trimmedTag = tag.trim()
        // Whitespace-only tags are dropped with no call and no error; "  sci-fi " is sent as
        // "sci-fi".
        if (trimmedTag.isBlank()) return
        viewModelScope.launch {
            try {
                val created = bookRepository.addMyTagFilter(trimmedTag, mode)
                // The created filter is appended at the end, without sorting or a duplicate check.
                _uiState.value = _uiState.value.copy(
                    tagFilters = _uiState.value.tagFilters + created
                )
            } catch (e: Exception) {
                val msg = UserErrors.message(e)
                Napier.e(msg, e, "TagFiltersViewModel")
                _uiState.value = _uiState.value.copy(error = msg)
            }
        }
    }

    fun deleteTagFilter(filterId: Int) {
        viewModelScope.launch {
            try {
                // getOrThrow turns a failed Result into an exception, so the list is left
                // unchanged and the catch below runs.
                bookRepository.deleteMyTagFilter(filterId).getOrThrow()
                _uiState.value = _uiState.value.copy(
                    tagFilters = _uiState.value.tagFilters.filterNot { it.id == filterId }
                )
            } catch (e: Exception) {
                // The filter is still listed here because removal happens only after success; an
                // unknown id gives null and falls back to the generic message.
                val filter = _uiState.value.tagFilters.firstOrNull { it.id == filterId }
                // Filters locked by an admin get a dedicated message instead of the generic one
                val msg = if (filter?.lockedByAdmin == true) {
                    getString("tag_filters_remove_locked_error")
                } else {
                    UserErrors.message(e)
                }
                Napier.e(msg, e, "TagFiltersViewModel")
                _uiState.value = _uiState.value.copy(error = msg)
            }
        }
    }

    fun clearError() { _uiState.value = _uiState.value.copy(error = null) }
}
