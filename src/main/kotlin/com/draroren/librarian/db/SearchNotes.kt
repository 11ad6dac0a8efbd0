/*
 * Holds one note for a book, carrying its content, flags, optional position and linked file,
 * timestamps, and the book's title and optional author.
 */
package com.draroren.librarian.db

data class SearchNotes(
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
    val book_title: String,
    val book_author: String?
)
