/*
 * A title's listening milliseconds and its periods, empty by default; @Immutable tells Compose
 * instances never change.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Immutable

@Immutable
data class CalendarDayBookTotal(
    val title: String,
    val listeningMs: Long,
    val periods: List<CalendarListeningPeriod> = emptyList()
)
