package com.draroren.librarian.ui.screens.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.model.BookDailyListening
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.stats.DailyStatsAggregator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/** Per-book daily listening history, gathered under both the book id and its optional API id,
 *  merged and sorted newest first. */
class BookListeningHistoryViewModel(
    private val dailyStatsRepository: DailyStatsRepository,
    private val dailyStatsAggregator: DailyStatsAggregator? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(BookListeningHistoryState())
    val state: StateFlow<BookListeningHistoryState> = _state.asStateFlow()

    fun load(bookId: Int, apiId: Int? = null) {
        viewModelScope.launch {
            // The daily rows are brought up to date with the recorded listening before they are read.
            dailyStatsAggregator?.ensureAggregatesUpToDate()
            // distinct() keeps an apiId equal to bookId from fetching the same rows twice.
            val ids = listOfNotNull(bookId, apiId).distinct()
            // Rows from both ids are merged before sorting, and dates compare as strings.
            val days = ids
                .flatMap { dailyStatsRepository.getDailyStatsForBook(it) }
                .let { mergeDailyListening(it) }
                .sortedByDescending { it.date }
            // The whole state is replaced, so isLoading turns false only after every id is
            // fetched.
            _state.value = BookListeningHistoryState(isLoading = false, days = days)
        }
    }
}

/**
 * Drops rows without listening time, then sums each date's time and sessions into one row carrying
 * the first row's bookId.
 */
fun mergeDailyListening(rows: List<BookDailyListening>): List<BookDailyListening> =
    rows.filter { it.totalTimeMs > 0L }
        .groupBy { it.date }
        .map { (date, sameDay) ->
            BookDailyListening(
                bookId = sameDay.first().bookId,
                date = date,
                totalTimeMs = sameDay.sumOf { it.totalTimeMs },
                sessionCount = sameDay.sumOf { it.sessionCount }
            )
        }

// Noon of the latest day with listening time, or null if none or the date can't be parsed
fun latestListeningDateMs(days: List<BookDailyListening>, timeZone: TimeZone): Long? {
    // String max equals the latest day only for zero-padded ISO dates.
    val latest = days.filter { it.totalTimeMs > 0L }.maxOfOrNull { it.date } ?: return null
    return runCatching {
        val localDate = LocalDate.parse(latest)
        localDate.atTime(12, 0).toInstant(timeZone).toEpochMilliseconds()
    }.getOrNull()
}
