package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.domain.model.ReadingStatistics

private const val MS_PER_HOUR = 3_600_000L
private const val MS_PER_DAY = 86_400_000L

/**
 * Zero-padded so keys sort as text in date order, e.g. (987, 3) gives "0987-03".
 */
internal fun calendarMonthKey(year: Int, month: Int): String =
    "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}"

private fun calendarDaysInMonth(year: Int, month: Int): Int {
    // Months outside 1..12 return 31.
    return when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> {
            // Gregorian leap rule: 2000 is leap, 1900 is not.
            val isLeap = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
            if (isLeap) 29 else 28
        }
        else -> 31
    }
}

fun shouldUseLocalReadingStatistics(
    serverStatistics: StatisticsOverviewResponse?
): Boolean = serverStatistics == null

fun cumulativeReadingStatistics(
    selectedRange: StatisticsOverviewResponse,
    allTime: StatisticsOverviewResponse?,
    localTotalMs: Long,
    booksDownloaded: Int = 0
): ReadingStatistics {
    // Prefer all-time totals; fall back to the selected range.
    val base = allTime ?: selectedRange
    // Total listening takes the larger of the server and local figures; readingSpeedWpm is always
    // 1.0f.
    return ReadingStatistics(
        maxOf(base.totalListeningTimeMs, localTotalMs),
        booksDownloaded,
        base.booksStarted,
        base.booksFinished,
        base.averageSessionDurationMs,
        base.currentStreak,
        base.longestStreak,
        favoriteGenres = base.favoriteGenres,
        readingSpeedWpm = 1.0f
    )
}
