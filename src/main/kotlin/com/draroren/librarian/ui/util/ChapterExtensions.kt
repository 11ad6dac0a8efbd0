/*
 * Computes position within a chapter: the fraction played, the remaining time at playback speed,
 * and which chapter holds a position.
 */
package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.audio.Chapter

fun getChapterProgress(currentMs: Long, chapter: Chapter?): Float {
    if (chapter == null || chapter.durationMs <= 0) return 0f
    val chapterPosition = currentMs - chapter.startTimeMs
    // The result is clamped, so positions before or past the chapter give 0 or 1.
    return (chapterPosition.toFloat() / chapter.durationMs).coerceIn(0f, 1f)
}

fun getChapterTimeRemaining(currentMs: Long, chapter: Chapter?, speed: Float): String {
    if (chapter == null || chapter.durationMs <= 0) return "0:00"
    val chapterPosition = currentMs - chapter.startTimeMs
    val chapterRemaining = chapter.durationMs - chapterPosition
    // At speed 2, 60000 ms left becomes 30000 ms.
    val adjustedRemaining = (chapterRemaining / speed).toLong()
    return formatDuration(adjustedRemaining.coerceAtLeast(0L))
}

fun findCurrentChapter(chapters: List<Chapter>, currentMs: Long): Chapter? {
    // Assumes chapters sorted by start time and returns null before the first chapter.
    return chapters.findLast { chapter -> currentMs >= chapter.startTimeMs }
}
