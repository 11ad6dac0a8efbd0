package com.draroren.librarian.domain.stats

import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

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
        try {
            val sessions = getSessionsFromEvents(eventRepository, scanFromMs)

            // Upsert the recomputed rows; nothing is cleared, so repeating this is harmless.
            val rows = dailyStatsRows(sessions)
            if (rows.isNotEmpty()) dailyStatsRepository.upsertDailyStatsBatch(rows)
        } catch (e: Throwable) {
            // The late-event marker has been taken, so keep its day in the next scan via the watermark.
            // NonCancellable, since a cancelled caller (a closed screen) is the usual way here.
            if (lateEventMs != null) withContext(NonCancellable) { dailyStatsRepository.setWatermarkMs(minOf(watermark, lateEventMs)) }
            throw e
        }
        // This runs only after the upsert has succeeded. If that fails, the old watermark stays
        // and the next run rescans the same span.
        dailyStatsRepository.setWatermarkMs(PlatformTime.currentTimeMillis())
    }
}
