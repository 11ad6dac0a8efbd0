package com.draroren.librarian.db

/**
 * Bookmark for a book.
 * chapter_number / chapter_title: which chapter this bookmark is in.
 */
data class Bookmark(
    val id: Long,
    val book_id: Long,
    val position_ms: Long,
    val title: String,
    val note: String?,
    val is_auto: Long,
    val created_at: Long,
    val chapter_number: Long?,
    val chapter_title: String?,
)
