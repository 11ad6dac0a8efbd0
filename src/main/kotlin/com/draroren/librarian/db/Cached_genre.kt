/*
 * Genre record; description, book_count and icon_url are nullable, so callers must handle their
 * absence.
 */
package com.draroren.librarian.db

data class Cached_genre(
    val id: Long,
    val name: String,
    val description: String?,
    val book_count: Long?,
    val icon_url: String?,
    val cached_at: Long,
    val updated_at: Long
)
