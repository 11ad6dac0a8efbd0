/*
 * An inclusive span of ISO date strings; days counts both ends, so a range that starts and ends on
 * the same day gives 1.
 */
package com.draroren.librarian.ui.screens.statistics

import kotlinx.datetime.LocalDate

data class StreakRange(
    val start: String,
    val end: String
) {
    val days: Int = LocalDate.parse(start).daysUntil(LocalDate.parse(end)) + 1

    operator fun contains(date: String): Boolean {
        return date >= start && date <= end
    }
}
