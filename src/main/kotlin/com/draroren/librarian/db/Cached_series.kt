/*
 * Series record; is_favorite is a Long, not a Boolean, and authors and cover URLs are each kept as
 * one string.
 */
package com.draroren.librarian.db

data class Cached_series(
    val id: Long,
    val name: String,
    val book_count: Long,
    val book_count_by_author: Long,
    val authors_json: String,
    val is_favorite: Long,
    val cached_at: Long,
    val updated_at: Long,
    val cover_urls_json: String
)
