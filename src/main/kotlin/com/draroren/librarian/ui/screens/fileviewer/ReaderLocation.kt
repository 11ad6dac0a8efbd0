package com.draroren.librarian.ui.screens.fileviewer

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.fileviewer.EbookChapter

/**
 * The 0-indexed page matching [positionMs] within a track of [durationMs], scaled onto
 * [pageCount] pages. Returns null when [durationMs] or [pageCount] is not positive.
 */
internal fun approximatePageIndex(positionMs: Long, durationMs: Long, pageCount: Int): Int? {
    if (durationMs <= 0L || pageCount <= 0) return null
    // Clamped so a position before the start or past the end maps to the first or last page.
    val fraction = (positionMs.toDouble() / durationMs.toDouble()).coerceIn(0.0, 1.0)
    // Scaling by pageCount - 1 puts the track's end on the last page: 30000 of 60000 ms over 5
    // pages gives 0.5 * 4 = 2.
    return (fraction * (pageCount - 1)).toInt().coerceIn(0, pageCount - 1)
}

/**
 * Best-effort mapping of a book's chapters to page indices.
 *
 * Each chapter's start time is scaled by the book's total duration onto the [pageCount]
 * page timeline. Chapters that can't be mapped are dropped.
 */
internal fun approximateAudioChapters(book: Book?, pageCount: Int): List<EbookChapter> {
    val duration = book?.durationMs ?: 0L
    // A null book yields an empty list. A zero duration drops every chapter.
    return book?.chapters.orEmpty().mapNotNull { chapter ->
        val page = approximatePageIndex(chapter.startTimeMs, duration, pageCount)
        page?.let { EbookChapter(chapter.title, it) }
    }
}
