package com.draroren.librarian.domain.stats

import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.PlatformTime

class DailyStatsAggregatorImpl(
    private val eventRepository: EventRepository,
    private val dailyStatsRepository: DailyStatsRepository,
) : DailyStatsAggregator {
    override suspend fun ensureAggregatesUpToDate() {
        // With no stored watermark the scan start resolves to 0, which makes this a full rebuild.
        val watermark = dailyStatsRepository.getWatermarkMs() ?: 0L
        val lateEventMs = dailyStatsRepository.takeEarliestLateEventMs()

        // Scan from whichever is earlier: the watermark minus a safety margin, or the
        // earliest late event.
        val scanFromMs = aggregationScanStartMs(watermark, lateEventMs)
        val sessions = getSessionsFromEvents(eventRepository, scanFromMs)

        // Upsert the recomputed rows; nothing is cleared, so repeating this is harmless.
        val rows = dailyStatsRows(sessions)
        if (rows.isNotEmpty()) dailyStatsRepository.upsertDailyStatsBatch(rows)
        // This runs only after the upsert has succeeded. If that fails, the old watermark stays
        // and the next run rescans the same span.
        dailyStatsRepository.setWatermarkMs(PlatformTime.currentTimeMillis())
    }
}
