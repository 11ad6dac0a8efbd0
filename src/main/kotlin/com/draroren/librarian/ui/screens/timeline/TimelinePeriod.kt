/*
 * Lists the lookback periods, where ALL_TIME uses -1 instead of a day count.
 */
package com.draroren.librarian.ui.screens.timeline

enum class TimelinePeriod(val label: String, val days: Int) {
    LAST_7_DAYS("7 days", 7),
    LAST_30_DAYS("30 days", 30),
    LAST_3_MONTHS("3 months", 90),
    LAST_12_MONTHS("12 months", 365),
    ALL_TIME("All time", -1),
}
