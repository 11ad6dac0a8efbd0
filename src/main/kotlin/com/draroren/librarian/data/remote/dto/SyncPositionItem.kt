/*
 * Carries one book's playback position as JSON with snake_case keys; omitted chapter fields decode
 * as null and an omitted is_finished decodes as false.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The updated_at field has no default value, so input without that key fails to decode.
 */
@Serializable
data class SyncPositionItem(
    @SerialName("book_id") val bookId: Int,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("progress_percentage") val progressPercentage: Float,
    @SerialName("current_chapter") val currentChapter: Int? = null,
    @SerialName("current_chapter_name") val currentChapterName: String? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("updated_at") val updatedAt: String
)
