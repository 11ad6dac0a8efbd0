package com.draroren.librarian.domain.model

import kotlin.text.toDoubleOrNull

val Book.seriesNumberNumeric: Double?
    get() = seriesNumber?.toDoubleOrNull()

/**
 * A non-positive duration yields 0 instead of dividing by zero.
 */
val Book.progressPercentage: Float
    get() = if (durationMs > 0) (positionMs.toFloat() / durationMs) * 100f else 0f

val Book.bookmarkCount: Int
    get() = bookmarks.size

/**
 * Truncates to whole seconds: 90500 ms gives 90. Falls back to duration when durationMs isn't
 * positive.
 */
val Book.durationSeconds: Int?
    get() = if (durationMs > 0) (durationMs / 1000).toInt() else duration
const val MAX_LISTENING_HISTORY_EVENTS = 1000

/**
 * Picks a random book. With [seriesProgressionOnly], a book in a series qualifies only when it is
 * the first unfinished one of its series in series order; books outside a series always qualify.
 */
fun selectRandomBook(books: List<Book>, seriesProgressionOnly: Boolean): Book? {
    if (!seriesProgressionOnly) return books.randomOrNull()
    val (inSeries, standalone) = books.partition { it.seriesId != null || !it.series.isNullOrBlank() }
    val nextInSeries = inSeries
        .groupBy { it.seriesId?.toString() ?: it.series }
        .values
        .mapNotNull { series ->
            series.sortedBy { it.seriesNumberNumeric ?: Double.MAX_VALUE }.firstOrNull { !it.hasFinishedListening }
        }
    return (standalone + nextInSeries).randomOrNull()
}
