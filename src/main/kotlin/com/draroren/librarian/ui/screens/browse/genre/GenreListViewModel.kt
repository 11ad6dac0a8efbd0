/*
 * Keeps the genre list screen's state in a StateFlow, fetching genres at construction and again on
 * request. refreshGenres shows a loading state and empties the list on failure, while
 * refreshInBackground sets only isRefreshing and keeps the current genres. Overlapping calls each
 * launch their own coroutine, so whichever finishes last sets the state. The scroll position is
 * stored in settings under one fixed key.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GenreListViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow(GenreListUiState())
    val uiState: StateFlow<GenreListUiState> = _uiState.asStateFlow()

    // Scroll position persistence
    private val scrollStateKey = "genre_list"

    init {
        loadGenres()
    }

    fun saveScrollState(index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    suspend fun getSavedScrollState(): Pair<Int, Int> {
        // first() takes the current settings value and suspends until one is emitted.
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey]
        // With no saved entry the result is (0, 0), the top of the list.
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    private fun loadGenres() {
        viewModelScope.launch {
            // Clearing error here keeps an old message from showing beside the spinner.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val genres = bookRepository.getGenres()
                _uiState.value = _uiState.value.copy(
                    genres = genres,
                    isLoading = false,
                    error = null
                )
            } catch (e: Exception) {
                Napier.w("Failed to load genres: ${e.message}")
                val appError = ErrorHandler.handleError(e)
                // A failed full load drops the old genres, so the error is shown on its own.
                _uiState.value = _uiState.value.copy(
                    genres = emptyList(),
                    isLoading = false,
                    error = appError.message
                )
            }
        }
    }

    fun refreshGenres() {
        loadGenres()
    }

    /**
     * Refresh genres in the background without showing loading indicator.
     */
    fun refreshInBackground() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true, error = null)
            try {
                val genres = bookRepository.getGenres()
                _uiState.value = _uiState.value.copy(
                    genres = genres,
                    isRefreshing = false
                )
            } catch (e: Exception) {
                Napier.w("Failed to refresh genres: ${e.message}")
                // Genres are left as they were, so the last loaded list stays visible with the
                // error.
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    error = ErrorHandler.handleError(e).message
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
