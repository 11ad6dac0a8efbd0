/*
 * Holds one book's reading progress, with its position in milliseconds and a percentage, for JSON
 * via kotlinx.serialization with snake_case keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only isFinished has a default, so only it may be missing from JSON, and lastUpdated stays an
 * unparsed string.
 */
@Serializable
data class ReadingProgressDto(
    @kotlinx.serialization.SerialName("book_id") val bookId: Int,
    @kotlinx.serialization.SerialName("position_ms") val positionMs: Long,
    @kotlinx.serialization.SerialName("progress_percentage") val progressPercentage: Int,
    @kotlinx.serialization.SerialName("last_updated") val lastUpdated: String,
    @kotlinx.serialization.SerialName("is_finished") val isFinished: Boolean = false,
)
