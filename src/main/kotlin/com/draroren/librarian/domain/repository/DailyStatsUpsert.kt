/*
 * One per-book daily total passed in batches to upsertDailyStatsBatch.
 */
package com.draroren.librarian.domain.repository

data class DailyStatsUpsert(
    val bookId: Int,
    val date: String,
    val totalMs: Long,
    val sessionCount: Int,
)
