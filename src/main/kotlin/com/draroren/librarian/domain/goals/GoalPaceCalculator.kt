/*
 * Converts remaining milliseconds into hours, then either spreads them over the days until a
 * target date or turns a daily hour pace into a finish date, and cleans typed pace text.
 */
package com.draroren.librarian.domain.goals

import kotlin.math.ceil
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

private const val MS_PER_HOUR = 3_600_000.0

object GoalPaceCalculator {

    fun requiredHoursPerDay(
        remainingMs: Long,
        today: LocalDate,
        targetDate: LocalDate,
    ): Double {
        // Same-day or past targets count as one day, so 7,200,000 ms due today gives 2.0 hours.
        val days = today.daysUntil(targetDate).coerceAtLeast(1)
        return remainingMs / MS_PER_HOUR / days
    }
    fun targetDateForPace(
        remainingMs: Long,
        today: LocalDate,
        hoursPerDay: Double,
    ): LocalDate? {
        // A non-positive pace would divide by zero or never finish, so no date is returned.
        if (hoursPerDay <= 0.0) return null
        if (remainingMs <= 0L) return today
        // Rounds partial days up: 5 hours at 2 per day gives 2.5, which becomes 3 days.
        val days = ceil(remainingMs / MS_PER_HOUR / hoursPerDay).toInt()
        return today.plus(days, DateTimeUnit.DAY)
    }

    /**
     * Keeps digits and only the first dot, so "1.2.3a" becomes "1.23"; an empty result is
     * possible.
     */
    fun filterHoursPerDayInput(raw: String): String {
        val out = StringBuilder()
        var sawDot = false
        for (c in raw) {
            when {
                c.isDigit() -> out.append(c)
                c == '.' && !sawDot -> {
                    sawDot = true
                    out.append(c)
                }
            }
        }
        return out.toString()
    }
}
