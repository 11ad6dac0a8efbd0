package com.draroren.librarian.db

/**
 * Local playback progress for a book.
 */
data class Book_progress(
    val book_id: Long,
    val position_ms: Long,
    val duration_ms: Long,
    val last_updated: Long,
    val is_finished: Long,
    val current_chapter: Long?,
    val total_chapters: Long?,
)
