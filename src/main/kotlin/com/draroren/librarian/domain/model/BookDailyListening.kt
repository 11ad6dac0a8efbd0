/*
 * Holds one book's total listening milliseconds and session count for a date.
 */
package com.draroren.librarian.domain.model

data class BookDailyListening(
    val bookId: Int,
    val date: String,
    val totalTimeMs: Long,
    val sessionCount: Int
)
