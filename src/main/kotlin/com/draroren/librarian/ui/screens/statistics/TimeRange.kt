/*
 * Statistics periods with display labels and day counts; ALL_TIME uses -1 instead.
 */
package com.draroren.librarian.ui.screens.statistics

enum class TimeRange(val displayName: String, val days: Int) {
    LAST_7_DAYS("Last 7 Days", 7), LAST_30_DAYS("Last 30 Days", 30),
    LAST_90_DAYS("Last 3 Months", 90), ALL_TIME("All Time", -1)
}
