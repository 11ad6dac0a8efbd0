/*
 * Lists the day filters, each pairing a display label with its API value.
 */
package com.draroren.librarian.ui.screens.timeline

enum class TimelineDayFilter(val label: String, val apiValue: String, val weekdays: List<Int> = emptyList()) {
    ANY("All days", "any"),
    WEEKDAY("Weekdays", "weekday"),
    WEEKEND("Weekends", "weekend"),
}
