package com.draroren.librarian.domain.stats

import com.draroren.librarian.domain.model.ListeningSession
import kotlin.math.pow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Callers compare this against the span of recorded history before trusting an estimate.
 */
const val MIN_HISTORY_DAYS_FOR_ESTIMATE = 14

private const val MAX_PROJECTION_DAYS = 3650
private const val MS_PER_DAY = 24L * 60 * 60 * 1000
private const val RECENCY_HALF_LIFE_DAYS = 60.0
private const val SHRINKAGE_PRIOR_WEIGHT = 3.0

fun averageMsByDayOfWeek(
    sessions: List<ListeningSession>,
    today: LocalDate,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): Map<DayOfWeek, Long> {
    if (sessions.isEmpty()) return emptyMap()

    val msByDate = buildMap<LocalDate, Long> {
        sessions.forEach { session ->
            distributeAcrossDays(session.startTime, session.endTime, session.adjustedDuration, timeZone)
                .forEach { (dateStr, ms) ->
                    val date = LocalDate.parse(dateStr)
                    // Overlapping sessions could sum past 24 hours on one date, so each date is
                    // capped at a full day.
                    put(date, (getOrDefault(date, 0L) + ms).coerceAtMost(MS_PER_DAY))
                }
        }
    }
    val earliestDate = msByDate.keys.minOrNull() ?: return emptyMap()
    // History that starts after today gives no days to scan, so nothing is estimated.
    if (earliestDate > today) return emptyMap()

    // Cap the scan at MAX_PROJECTION_DAYS back so a corrupt, epoch-like earliest
    // date can't force a very long walk.
    val scanFrom = maxOf(earliestDate, today.minus(MAX_PROJECTION_DAYS, DateTimeUnit.DAY))

    // Recency-weighted accumulators: each day's weight halves every
    // RECENCY_HALF_LIFE_DAYS. Days without listening still count toward the weight.
    val weightedTotalByDayOfWeek = mutableMapOf<DayOfWeek, Double>()
    val weightSumByDayOfWeek = mutableMapOf<DayOfWeek, Double>()

    var cursor = scanFrom
    while (cursor <= today) {
        val dayOfWeek = cursor.dayOfWeek
        val ageDays = cursor.daysUntil(today).toDouble()
        // Today weighs 1.0, a day 60 days old 0.5, and a day 120 days old 0.25.
        val weight = 0.5.pow(ageDays / RECENCY_HALF_LIFE_DAYS)
        weightedTotalByDayOfWeek[dayOfWeek] =
            (weightedTotalByDayOfWeek[dayOfWeek] ?: 0.0) + (msByDate[cursor] ?: 0L) * weight
        weightSumByDayOfWeek[dayOfWeek] = (weightSumByDayOfWeek[dayOfWeek] ?: 0.0) + weight
        cursor = cursor.plus(1, DateTimeUnit.DAY)
    }

    // Bayesian shrinkage toward the all-weekday mean: pools strength across days so a
    // handful of observations of a rare weekday can't produce a wild average. Weekdays
    // with real history converge to their own recent mean; sparse ones lean on the rest.
    val overallAverage = if (weightSumByDayOfWeek.values.sum() > 0) {
        weightedTotalByDayOfWeek.values.sum() / weightSumByDayOfWeek.values.sum()
    } else {
        0.0
    }
    // Every weekday gets an entry. A weekday with no scanned days has weight 0, so it falls back
    // to exactly the overall average.
    return DayOfWeek.entries.associateWith { day ->
        val weight = weightSumByDayOfWeek[day] ?: 0.0
        val total = weightedTotalByDayOfWeek[day] ?: 0.0
        // Example: weight 1.0, total 3,600,000, overall 1,800,000 gives (3,600,000 + 5,400,000) /
        // 4.0 = 2,250,000.
        val shrunk = (total + overallAverage * SHRINKAGE_PRIOR_WEIGHT) /
            (weight + SHRINKAGE_PRIOR_WEIGHT)
        shrunk.toLong()
    }
}

/**
 * Fraction of the observed listening that falls in the hours from [currentHour]
 * (clamped to 0–23) through 23, based on the hour-of-day distribution of [sessions].
 * Returns 1.0 when there is no history.
 */
fun remainingTodayFraction(
    sessions: List<ListeningSession>,
    currentHour: Int,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): Double {
    val msByHour = LongArray(24)
    sessions.forEach { session ->
        distributeAcrossHours(session.startTime, session.endTime, session.adjustedDuration, timeZone)
            .forEach { (hour, ms) -> msByHour[hour] += ms }
    }
    val total = msByHour.sum()
    if (total <= 0L) return 1.0
    // Hour 23 counts only the last hour's share, and a negative hour counts the whole day.
    val remaining = (currentHour.coerceIn(0, 23)..23).sumOf { msByHour[it] }
    return remaining.toDouble() / total
}

fun estimateFinishDate(
    remainingMs: Long,
    averagesByDayOfWeek: Map<DayOfWeek, Long>,
    startDate: LocalDate,
    todayRemainingFraction: Double = 1.0,
    maxDays: Int = MAX_PROJECTION_DAYS,
): LocalDate? {
    // Nothing left to hear means it finishes on the start day itself.
    if (remainingMs <= 0L) return startDate
    var remaining = remainingMs
    var cursor = startDate
    repeat(maxDays) {
        val dayAverage = averagesByDayOfWeek[cursor.dayOfWeek] ?: 0L
        // Only the start day is scaled, because part of it has already passed.
        val expected = if (cursor == startDate) {
            (dayAverage * todayRemainingFraction).toLong()
        } else {
            dayAverage
        }
        remaining -= expected
        if (remaining <= 0L) return cursor
        cursor = cursor.plus(1, DateTimeUnit.DAY)
    }
    // Null when the backlog isn't covered within maxDays, including when every weekday average is
    // zero.
    return null
}

fun hasEnoughHistoryForEstimate(
    earliestEventMs: Long?,
    nowMs: Long,
    minHistoryDays: Int = MIN_HISTORY_DAYS_FOR_ESTIMATE,
): Boolean {
    if (earliestEventMs == null) return false
    // With the default, 14 × 86,400,000 = 1,209,600,000 ms must have elapsed.
    return nowMs - earliestEventMs >= minHistoryDays * MS_PER_DAY
}
