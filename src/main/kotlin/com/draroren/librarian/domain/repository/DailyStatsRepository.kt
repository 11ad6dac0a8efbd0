/*
 * Declares the storage contract for daily listening totals, both global and per book, with single
 * and batched upserts, an all-time total, a stored watermark timestamp, and a call that returns
 * the earliest late event.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.BookDailyListening
import com.draroren.librarian.domain.model.DailyListening

interface DailyStatsRepository {
    suspend fun getGlobalDailyStats(): List<DailyListening>
    suspend fun getAllBookDailyStats(): List<BookDailyListening>
    suspend fun getDailyStatsForBook(bookId: Int): List<BookDailyListening>
    suspend fun getAllTimeTotalMs(): Long
    suspend fun upsertDailyStats(bookId: Int, date: String, totalMs: Long, sessionCount: Int)
    suspend fun upsertDailyStatsBatch(rows: List<DailyStatsUpsert>)
    suspend fun getWatermarkMs(): Long?
    suspend fun setWatermarkMs(timestampMs: Long)
    suspend fun takeEarliestLateEventMs(): Long?
}
