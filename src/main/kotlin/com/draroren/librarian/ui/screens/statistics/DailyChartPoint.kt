/*
 * One chart point: a date string, its time in milliseconds and preformatted display text.
 */
package com.draroren.librarian.ui.screens.statistics

data class DailyChartPoint(
    val date: String,
    val timeMs: Long,
    val formattedTime: String
)
