/*
 * Request body for creating a bookmark at a millisecond position in a book, serialized with
 * snake_case JSON keys; only bookId and positionMs must be given.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateBookmarkRequest(
    @SerialName("book_id") val bookId: Int,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("title") val title: String? = null,
    @SerialName("note") val note: String? = null,
    @SerialName("is_auto") val isAuto: Boolean = false,
)
