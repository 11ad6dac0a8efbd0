/*
 * Decodes one day's listening timeline: date and timezone strings, total listening milliseconds
 * read from the snake_case key, and the day's segments.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DayTimelineResponse(
    val date: String,
    val timezone: String,
    @SerialName("total_listening_ms") val totalListeningMs: Long,
    val segments: List<DaySegmentDto>,
)
