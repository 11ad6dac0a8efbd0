package com.draroren.librarian.domain.stats

/**
 * Aggregates playback events into per-book, per-day daily-stats rows.
 */
interface DailyStatsAggregator {
    /**
     * Brings the persisted daily-stats table in sync with the event log. Scans only
     * from what the watermark and the earliest late event say may have changed.
     */
    suspend fun ensureAggregatesUpToDate()
}
