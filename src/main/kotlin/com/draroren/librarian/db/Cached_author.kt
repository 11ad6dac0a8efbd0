/*
 * Immutable author record; Kotlin generates equality, hashing and copy from all ten constructor
 * fields.
 */
package com.draroren.librarian.db

data class Cached_author(
    val id: Long,
    val name: String,
    val biography: String?,
    val book_count: Long,
    val book_count_in_genre: Long?,
    val image_url: String?,
    val genres_json: String,
    val is_favorite: Long,
    val cached_at: Long,
    val updated_at: Long
)
