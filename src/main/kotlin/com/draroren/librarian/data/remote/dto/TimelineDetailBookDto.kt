/*
 * Decodes one book's id, title, time totals and session count from JSON with snake_case keys,
 * using kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take their defaults (null id and title, zero counts), so partial JSON still decodes
 * without error.
 */
@Serializable
data class TimelineDetailBookDto(
    @SerialName("book_id") val bookId: Int? = null,
    val title: String? = null,
    @SerialName("total_seconds") val totalSeconds: Int = 0,
    @SerialName("total_minutes") val totalMinutes: Int = 0,
    @SerialName("session_count") val sessionCount: Int = 0
)
