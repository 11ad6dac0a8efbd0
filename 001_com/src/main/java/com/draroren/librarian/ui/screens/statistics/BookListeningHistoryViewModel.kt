package com.draroren.librarian.ui.screens.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.repository.DailyStatsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Per-book daily listening history, gathered under both the book id and its optional API id,
 *  merged and sorted newest first. */
class BookListeningHistoryViewModel(
    private val dailyStatsRepository: DailyStatsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(BookListeningHistoryState())
    val state: StateFlow<BookListeningHistoryState> = _state.asStateFlow()

    fun load(bookId: Int, apiId: Int? = null) {
        viewModelScope.launch {
            // distinct() keeps an apiId equal to bookId from fetching the same rows twice.
            val ids = listOfNotNull(bookId, apiId).distinct()
            // Rows from both ids are merged before sorting, and dates compare as strings.
            val days = ids
                .flatMap { dailyStatsRepository.getDailyStatsForBook(it) }
                .mergeDailyListening()
                .sortedByDescending { it.date }
            // The whole state is replaced, so isLoading turns false only after every id is
            // fetched.
            _state.value = BookListeningHistoryState(isLoading = false, days = days)
        }
    }
}
