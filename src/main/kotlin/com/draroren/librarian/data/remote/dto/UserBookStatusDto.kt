/*
 * Holds one user's reading status for a book as decoded from JSON, keeping dates as unparsed
 * strings and optionally nesting the book.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts snake_case or camelCase keys, such as user_id or userId; absent keys take the
 * defaults, leaving status empty and order zero.
 */
@Serializable
data class UserBookStatusDto(
    @JsonNames("id") val id: Int? = null,
    @JsonNames("user_id", "userId") val userId: Int? = null,
    @JsonNames("book_id", "bookId") val bookId: Int? = null,
    @JsonNames("status") val status: String = "",
    @JsonNames("order") val order: Int = 0,
    @JsonNames("updated_at", "updatedAt") val updatedAt: String = "",
    @JsonNames("started_at", "startedAt") val startedAt: String? = null,
    @JsonNames("finished_at", "finishedAt") val finishedAt: String? = null,
    @JsonNames("target_date", "targetDate") val targetDate: String? = null,
    @JsonNames("book") val book: BookDto? = null,
)
