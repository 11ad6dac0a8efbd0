package com.draroren.librarian.domain.sync

/**
 * Position and fallback metadata for a book, gathered while reconciling
 * progress from events.
 */
data class ReconcileProgressFromEventsBookHint(
    val positionMs: Long,
    val chapterIndex: Int?,
    val bookPath: String?,
    val fallbackTitle: String?,
    val fallbackAuthor: String?,
)
