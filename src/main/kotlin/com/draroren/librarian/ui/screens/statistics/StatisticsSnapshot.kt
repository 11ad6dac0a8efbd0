/*
 * Serializable copy of the statistics screen's loaded data, stamped with its save time and a
 * format version, for storing and later restoring that screen.
 */
package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.domain.model.DailyListening
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.ReadingStatistics
import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSnapshot(
    val version: Int = VERSION,
    val savedAtMs: Long,
    val selectedTimeRange: TimeRange,
    val readingStats: ReadingStatistics?,
    val dailyListening: List<DailyListening>,
    val recentSessions: List<ListeningSession>,
    val booksInProgress: List<BookProgressWithBook>,
    val listeningGoals: List<ListeningGoalDto>
) {
    companion object {
        const val VERSION = 1
        /**
         * Cap on recentSessions when building a snapshot; only the last 200 are kept.
         */
        const val MAX_RECENT_SESSIONS = 200
    }
}
