/*
 * Deserializes one timeline bar, mapping snake_case JSON keys to listening milliseconds and
 * session count for a period.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TimelineBarDto(
    val period: String,
    @SerialName("listening_time_ms") val listeningTimeMs: Long,
    @SerialName("sessions_count") val sessionsCount: Int
)
