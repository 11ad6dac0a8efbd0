/*
 * Holds everything the Statistics screen renders in one value: reading totals, daily listening,
 * recent sessions, books in progress, downloaded books, goals, loading and error flags, and the
 * chosen time range.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DailyListening
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.ReadingStatistics

@Immutable
data class StatisticsUiState(
    val readingStats: ReadingStatistics? = null,
    val dailyListening: List<DailyListening> = emptyList(),
    val recentSessions: List<ListeningSession> = emptyList(),
    val booksInProgress: List<BookProgressWithBook> = emptyList(),
    val downloadedBooks: List<BookDto> = emptyList(),
    val listeningGoals: List<ListeningGoalDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedTimeRange: TimeRange = TimeRange.LAST_30_DAYS,
    val downloadedBooksList: List<Book> = emptyList(),
    val startedBooksList: List<Book> = emptyList(),
    val finishedBooksList: List<Book> = emptyList()
)
