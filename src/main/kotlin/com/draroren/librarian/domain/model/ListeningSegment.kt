/*
 * Immutable record of one listening span for a book, holding two start/end pairs, chapter, speed
 * and device.
 */
package com.draroren.librarian.domain.model

data class ListeningSegment(
    val bookId: Int,
    val bookTitle: String,
    val startMs: Long,
    val endMs: Long,
    val startPositionMs: Long,
    val endPositionMs: Long,
    val chapterName: String?,
    val chapterIndex: Int?,
    val playbackSpeed: Float,
    val deviceId: String,
    val isOrphaned: Boolean = false
) {
    /**
     * Clamped at zero, so startMs 5000 with endMs 3000 gives 0 instead of -2000.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0L)
}
