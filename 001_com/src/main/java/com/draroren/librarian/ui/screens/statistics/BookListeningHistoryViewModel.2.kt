package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.BookDailyListening
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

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
