/*
 * A listening span given as start and end hours, as Floats so a bound can fall between whole
 * hours.
 */
package com.draroren.librarian.ui.screens.statistics

data class CalendarListeningPeriod(
    val startHour: Float,
    val endHour: Float
)
