package com.draroren.librarian.ui.screens.statistics

import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.LocalDate

data class CalendarMonth(val year: Int, val month: Int) {
    /**
     * Zero-padding keeps keys in calendar order when sorted as text, e.g. year 987, month 3 gives
     * "0987-03".
     */
    val key: String = "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}"
    val displayName: String = "${monthNames[month - 1]} $year"
    val calendarRows: List<List<Int>> = buildCalendarRows(year, month)
}

private val monthNames = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/**
 * Weeks of the month, Sunday first; 0 fills the days before the 1st and after the last day.
 */
private fun buildCalendarRows(year: Int, month: Int): List<List<Int>> {
    val first = LocalDate(year, month, 1)
    val daysInMonth = (28..31).last { day -> runCatching { LocalDate(year, month, day) }.isSuccess }
    // isoDayNumber: Monday = 1 … Sunday = 7, so Sunday becomes column 0.
    val leading = first.dayOfWeek.isoDayNumber % 7
    val cells = List(leading) { 0 } + (1..daysInMonth).toList()
    return cells.chunked(7).map { week -> week + List(7 - week.size) { 0 } }
}
