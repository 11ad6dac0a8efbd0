/*
 * Book record whose whole content sits in one string field, book_json.
 */
package com.draroren.librarian.db

data class Cached_book(
    val id: Long,
    val book_json: String,
    val cached_at: Long
)
