/*
 * Serializable per-date listening totals; booksListenedTo is a Set, so a repeated book id counts
 * once.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyListening(
    val date: String,
    val totalTimeMs: Long,
    val sessionCount: Int,
    val booksListenedTo: Set<Int>,
)
