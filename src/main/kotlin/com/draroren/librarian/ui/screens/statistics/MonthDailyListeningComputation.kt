package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.DailyListening
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.stats.distributeAcrossDays

/**
 * Per-day listening for the given sessions, limited to the dates that start
 * with [monthKey].
 */
fun monthDailyListening(monthSessions: List<ListeningSession>, monthKey: String): List<DailyListening> {
    val totalTimeMsByDate = mutableMapOf<String, Long>()
    val sessionsByDate = mutableMapOf<String, MutableList<ListeningSession>>()
    monthSessions.forEach { session ->
        val days = distributeAcrossDays(session.startTime, session.endTime, session.adjustedDuration)
        days.forEach { (date, timeMs) ->
            totalTimeMsByDate[date] = (totalTimeMsByDate[date] ?: 0L) + timeMs
            // A session spanning several dates is added to each, so it counts toward every day it
            // touches.
            sessionsByDate.getOrPut(date) { mutableListOf() }.add(session)
        }
    }
    // Cap each day at 24 hours so the calendar can't render more than a full day.
    val monthTotalTimeMsByDate = totalTimeMsByDate
        .mapValues { (_, timeMs) -> timeMs.coerceAtMost(86_400_000L) }
        .filterKeys { it.startsWith(monthKey) }
    // The order follows each date's first appearance across sessions, not date order.
    return monthTotalTimeMsByDate.map { (date, totalTimeMs) ->
        val daySessions = sessionsByDate[date].orEmpty()
        DailyListening(
            date = date,
            totalTimeMs = totalTimeMs,
            sessionCount = daySessions.size,
            booksListenedTo = daySessions.map { it.bookId }.toSet(),
        )
    }
}
