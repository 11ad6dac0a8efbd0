package com.draroren.librarian.ui.screens.statistics

data class CalendarMonth(val year: Int, val month: Int) {
    /**
     * Zero-padding keeps keys in calendar order when sorted as text, e.g. year 987, month 3 gives
     * "0987-03".
     */
    val key: String = "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}"
    val displayName: String = "${monthNames[month - 1]} $year"
    val calendarRows: List<List<Int>> = buildCalendarRows(year, month)
}
