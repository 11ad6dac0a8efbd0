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
