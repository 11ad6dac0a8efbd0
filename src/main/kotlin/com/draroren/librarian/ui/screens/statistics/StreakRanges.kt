package com.draroren.librarian.ui.screens.statistics

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.minus

internal fun LocalDate.daysUntil(other: LocalDate): Int =
    (other.toEpochDays() - toEpochDays()).toInt()

/**
 * The consecutive runs of [activeDates] (ISO yyyy-MM-dd) that are at least [minDays] long, in
 * chronological order (oldest first). With the default [minDays], a single day with activity
 * isn't a run and is excluded.
 */
internal fun findStreakRanges(activeDates: Collection<String>, minDays: Int = 2): List<StreakRange> {
    // distinct() keeps a repeated date from splitting a run, since it would not equal end + 1. ISO
    // yyyy-MM-dd strings sort in date order, so a string sort is chronological.
    val sorted = activeDates.distinct().sorted()
    if (sorted.isEmpty()) return emptyList()
    val runs = mutableListOf<StreakRange>()
    var start = sorted.first()
    var end = start
    for (d in sorted.drop(1)) {
        // LocalDate handles rollovers: 2024-02-28 is followed by 2024-02-29, and 2023-12-31 by
        // 2024-01-01.
        if (LocalDate.parse(end).plus(1, DateTimeUnit.DAY).toString() == d) {
            end = d
        } else {
            runs += StreakRange(start, end)
            start = d
            end = d
        }
    }
    // The loop only closes a run at a gap, so the last run is added here.
    runs += StreakRange(start, end)
    return runs.filter { it.days >= minDays }
}

/** The range of the last [days] days (inclusive) ending on [endDate]. */
internal fun streakRangeEndingOn(endDate: String, days: Int): StreakRange =
    StreakRange(
        start = LocalDate.parse(endDate).minus(days - 1, DateTimeUnit.DAY).toString(),
        end = endDate,
    )

/** Calendar months from ([endYear], [endMonth]) back to [startKey]'s month, newest first. */
internal fun calendarMonthsBetween(startKey: String, endYear: Int, endMonth: Int): List<CalendarMonth> {
    // startKey must begin with yyyy-MM. For example, startKey 2023-12 with an end of (2024, 2)
    // yields Feb, Jan, then Dec.
    val startY = startKey.take(4).toInt()
    val startM = startKey.substring(5, 7).toInt()
    val months = mutableListOf<CalendarMonth>()
    var y = endYear
    var mo = endMonth
    // If the start month is after the end month, the result is empty.
    while (y > startY || (y == startY && mo >= startM)) {
        months += CalendarMonth(y, mo)
        if (mo == 1) {
            mo = 12
            y--
        } else {
            mo--
        }
    }
    return months
}

/** The longest range; among equally long ones, the one ending latest. */
internal fun longestStreakRange(ranges: Collection<StreakRange>): StreakRange? =
    ranges.maxWithOrNull(compareBy<StreakRange> { it.days }.thenBy { it.end })
