package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val _uiState: MutableStateFlow<LibraryUiState>,
    private val libraryPageLimit: MutableStateFlow<Int>,
) : ViewModel() {
    
    fun updateSelectedFilter(filter: String) {
        // The UI state changes at once; the settings write runs afterwards and does not hold up
        // the UI.
        _uiState.value = _uiState.value.copy(selectedFilter = filter)
        // Persist the selected filter
        viewModelScope.launch {
            settingsManager.updateLastLibraryFilter(filter)
        }
        resetLibraryPage()
    }
    
    fun setSort(sort: BookSort) {
        val currentState = _uiState.value
        // Choosing the current sort again flips its direction. A different sort starts from that
        // sort's default direction.
        val newDirection = if (currentState.selectedSort == sort) {
            currentState.sortDirection.reversed()
        } else {
            defaultSortDirection(sort)
        }

        _uiState.value = currentState.copy(
            selectedSort = sort,
            sortDirection = newDirection
        )

        // Persist the selected sort and direction
        viewModelScope.launch {
            settingsManager.updateLibrarySort(sort.name)
            settingsManager.updateLibrarySortDirection(newDirection.name)
        }

        resetLibraryPage()
    }

    fun toggleSortDirection() {
        val currentState = _uiState.value
        val newDirection = currentState.sortDirection.reversed()
        _uiState.value = currentState.copy(sortDirection = newDirection)
        viewModelScope.launch {
            settingsManager.updateLibrarySortDirection(newDirection.name)
        }
        resetLibraryPage()
    }
    
    fun toggleViewMode() {
        val newValue = !_uiState.value.isGridView
        _uiState.value = _uiState.value.copy(isGridView = newValue)
        // Persist the new view mode
        viewModelScope.launch {
            settingsManager.updateLibraryGridView(newValue)
        }
    }

    fun toggleSeriesCollapsed(seriesName: String) {
        // Collapsed series live only in the UI state and are never written to settings.
        val current = _uiState.value.collapsedSeries
        _uiState.value = _uiState.value.copy(
            collapsedSeries = if (seriesName in current) current - seriesName else current + seriesName
        )
    }

    fun togglePinInProgress() {
        val newValue = !_uiState.value.pinInProgressBooks
        _uiState.value = _uiState.value.copy(pinInProgressBooks = newValue)
        // Persist the new pin in-progress setting
        viewModelScope.launch {
            settingsManager.updatePinInProgressBooks(newValue)
        }
    }

    /**
     * Get recently worked-on books for the "In Progress" section.
     * Shows the books worked on in the last 7 days, or the 3 most
     * recently worked on books if no recent items exist.
     */
    fun getInProgressBooks(state: LibraryUiState = _uiState.value): List<Book> {
        // Without a library root, no books are shown at all.
        if (state.libraryRoot.isBlank()) return emptyList()

        val allInProgressBooks = state.books
            .filter {
                it.isDownloaded &&
                it.contentPath?.isNotBlank() == true &&
                it.status == BookStatus.Reading
            }
            .sortedByDescending { it.lastPlayedAt }

        // Get books worked on in the last 7 days
        val weekAgo = PlatformTime.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        // A null lastPlayedAt counts as 0, so such books never fall in the last week. The week
        // span is 604,800,000 ms, which fits in Int before it is widened to Long.
        val recentBooks = allInProgressBooks.filter { (it.lastPlayedAt ?: 0L) >= weekAgo }

        // If no recent books, show top 3 most recently worked on
        return if (recentBooks.isEmpty()) {
            // The list is sorted newest first with null lastPlayedAt last, so this keeps the three
            // most recent, or fewer if fewer exist.
            allInProgressBooks.take(3)
        } else {
            recentBooks
        }
    }

    /**
     * Get the books for the library grid; empty when no library root is set.
     */
    fun getFilteredBooks(state: LibraryUiState = _uiState.value): List<Book> {
        if (state.libraryRoot.isBlank()) return emptyList()

        return state.books
    }

    /**
     * Load the next page of library books.
     */
    fun loadNextLibraryPage() {
        if (!_uiState.value.hasMoreBooks) return
        // Each call raises the page limit by 100 and does nothing once hasMoreBooks is false.
        libraryPageLimit.update { it + 100 }
    }

    /**
     * Filter and sort changes call this so the list starts again from the first 100 books.
     */
    private fun resetLibraryPage() {
        libraryPageLimit.value = 100
    }

    /**
     * Refresh library by validating the existing books.
     */
    fun refreshLibrary() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            // Validate existing books
            val result = bookRepository.validateBooks()
            if (result.isFailure) {
                Napier.w("Validation failed: ${result.exceptionOrNull()?.message}", tag = "LibraryViewModel")
            }
            
            // A validation failure comes back as a Result and is only logged, so isLoading is
            // cleared either way.
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }
    
}
