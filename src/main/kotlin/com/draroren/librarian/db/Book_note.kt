package com.draroren.librarian.db

/**
 * Note attached to a book.
 * When position_ms is not null, the note is associated with a specific timestamp in the book's audio.
 */
data class Book_note(
    val id: Long,
    val string_id: String,
    val book_id: Long,
    val content: String,
    val is_public: Long,
    val position_ms: Long?,
    val color_tag: String?,
    val sync_status: Long,
    val note_type: Long,
    val linked_file_path: String?,
    val linked_file_name: String?,
    val created_at: Long,
    val updated_at: Long,
)
