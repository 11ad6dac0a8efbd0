/*
 * Builds one calendar day's view from listening sessions. Each session's share of the date, from
 * distributeAcrossDays, decides whether the session counts at all. The session's hourly split is
 * then summed per hour, and its share and clock span are grouped under its title. Hour sums are
 * capped at one hour, and books are sorted by most listening. Day bounds and clock hours use the
 * system default time zone.
 */
package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.stats.distributeAcrossDays
import com.draroren.librarian.domain.stats.distributeAcrossHours

import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Hourly listening (each hour capped at one hour) and per-book totals for one
 * calendar date. Listening periods that reach past the date are clamped to a
 * 0..24 hour domain.
 */
internal fun calendarDayTotals(
    date: String,
    sessions: List<ListeningSession>,
): Pair<Map<Int, Long>, List<CalendarDayBookTotal>> {
    val hourly = mutableMapOf<Int, Long>()
    // LinkedHashMap keeps titles in first-seen order, so books with equal listening keep that
    // order after the stable sort.
    val listeningByTitle = LinkedHashMap<String, Long>()
    val periodsByTitle = LinkedHashMap<String, MutableList<CalendarListeningPeriod>>()
    val tz = TimeZone.currentSystemDefault()
    val day = LocalDate.parse(date)
    val dayStartMs = day.atStartOfDayIn(tz).toEpochMilliseconds()
    // Taking the next day's start, rather than adding 24 hours, gives days with a daylight-saving
    // shift their true length.
    val dayEndMs = day.plus(1, DateTimeUnit.DAY).atStartOfDayIn(tz).toEpochMilliseconds()
    sessions.forEach { s ->
        val dayShare = distributeAcrossDays(s.startTime, s.endTime, s.adjustedDuration)[date] ?: 0L
        // A session with no share of this date adds nothing, neither hours nor a book row.
        if (dayShare == 0L) return@forEach
        distributeAcrossHours(s.startTime, s.endTime, s.adjustedDuration, date = date).forEach { (hour, ms) ->
            hourly[hour] = (hourly[hour] ?: 0L) + ms
        }
        // A session without a title is grouped under a label built from its book id.
        val title = s.bookTitle ?: "Book ${s.bookId}"
        listeningByTitle[title] = (listeningByTitle[title] ?: 0L) + dayShare
        // A period that starts before the day begins at hour 0, and one that ends after the day
        // ends at 24. Otherwise the local clock time is used, so 14:30:00 gives 14.5.
        periodsByTitle.getOrPut(title) { mutableListOf() } +=
            CalendarListeningPeriod(
                startHour = if (s.startTime <= dayStartMs) 0f else hourOfDay(tz, s.startTime),
                endHour = if (s.endTime >= dayEndMs) 24f else hourOfDay(tz, s.endTime),
            )
    }
    // An hour can't hold more than one hour of listening.
    val capped = hourly.mapValues { (_, ms) ->
        ms.coerceAtMost(3_600_000L)
    }
    val books = listeningByTitle
        .map { (title, listeningMs) ->
            CalendarDayBookTotal(
                title = title,
                listeningMs = listeningMs,
                periods = periodsByTitle[title].orEmpty(),
            )
        }
        .sortedWith(CalendarDayBookTotalComparator())
    // The first value is the capped hourly map, and an hour has a key only if
    // distributeAcrossHours reported it.
    return capped to books
}

private fun hourOfDay(
    zone: TimeZone,
    epochMillis: Long,
): Float {
    val local = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)
    // The result is a fractional hour, so 09:15:36 gives 9 + 0.25 + 0.01 = 9.26.
    return local.hour + local.minute / 60f + local.second / 3600f
}
