/*
 * Screen state for one book's listening history, defaulting to loading with no days.
 */
package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.BookDailyListening

data class BookListeningHistoryState(
    val isLoading: Boolean = true,
    val days: List<BookDailyListening> = emptyList(),
) {
    /**
     * Summed again on every access, so an empty days list gives 0.
     */
    val totalMs: Long get() = days.sumOf { it.totalTimeMs }
}
