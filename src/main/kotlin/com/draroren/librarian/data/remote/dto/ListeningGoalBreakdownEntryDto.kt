/*
 * Holds one decoded listening-goal breakdown entry, where only type is required and every other
 * key defaults to null when absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys book_id and finished_at onto camelCase properties.
 */
@Serializable
data class ListeningGoalBreakdownEntryDto(
    val type: String,
    @SerialName("book_id") val bookId: Int? = null,
    val title: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    val date: String? = null,
    val minutes: Int? = null,
    val books: List<ListeningGoalBreakdownBookMinutesDto>? = null,
)
