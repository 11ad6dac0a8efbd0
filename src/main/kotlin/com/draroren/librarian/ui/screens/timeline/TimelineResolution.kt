/*
 * Lists the timeline resolutions, each pairing a display label with its API value.
 */
package com.draroren.librarian.ui.screens.timeline

enum class TimelineResolution(val label: String, val apiValue: String) {
    DAY("Daily", "day"),
    WEEK("Weekly", "week"),
    MONTH("Monthly", "month"),
    YEAR("Yearly", "year"),
}
