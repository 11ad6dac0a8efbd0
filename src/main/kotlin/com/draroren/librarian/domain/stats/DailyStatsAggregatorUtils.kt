@file:JvmName("DailyStatsAggregatorKt")
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.stats

import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.repository.DailyStatsUpsert
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Margin subtracted from the watermark so an incremental scan re-covers the last day
 * before it.
 */
private const val SAFETY_MARGIN_MS = 24L * 60 * 60 * 1000

fun aggregationScanStartMs(watermarkMs: Long, lateEventMs: Long?): Long {
    // A null late event maps to Long.MAX_VALUE so the watermark alone decides. A zero watermark
    // gives −86,400,000 here.
    val fromMs = minOf(watermarkMs - SAFETY_MARGIN_MS, lateEventMs ?: Long.MAX_VALUE)
    // A non-positive start means scan from the epoch, with no day rounding.
    if (fromMs <= 0L) return 0L
    // Round down to the start of that calendar day in the system time zone.
    val zone = TimeZone.currentSystemDefault()
    return Instant.fromEpochMilliseconds(fromMs)
        .toLocalDateTime(zone)
        .date
        .atStartOfDayIn(zone)
        .toEpochMilliseconds()
}

fun dailyStatsRows(sessions: List<ListeningSession>): List<DailyStatsUpsert> {
    // Aggregate all sessions into (bookId, date) buckets so overnight playback
    // attributes duration and session counts to every date it touched.
    val totals = mutableMapOf<Pair<Int, String>, Long>()
    val counts = mutableMapOf<Pair<Int, String>, Int>()
    sessions.forEach { session ->
        distributeAcrossDays(
            startMs = session.startTime,
            endMs = session.endTime,
            totalDurationMs = session.adjustedDuration,
        ).forEach { (date, ms) ->
            val key = session.bookId to date
            totals[key] = (totals[key] ?: 0L) + ms
            // A session is counted once on each date it touches. Summing sessionCount over dates
            // can therefore exceed the number of sessions.
            counts[key] = (counts[key] ?: 0) + 1
        }
    }
    // Every key in totals was also put into counts, so getValue cannot throw.
    return totals.map { (key, ms) ->
        DailyStatsUpsert(
            bookId = key.first,
            date = key.second,
            totalMs = ms,
            sessionCount = counts.getValue(key),
        )
    }
}
