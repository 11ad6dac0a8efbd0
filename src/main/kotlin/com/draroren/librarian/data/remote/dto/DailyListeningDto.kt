/*
 * Carries one day's listening totals, decoded from JSON with kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every key must be present in the JSON.
 */
@Serializable
data class DailyListeningDto(
    val date: String,
    @SerialName("listening_time_ms")
    val listeningTimeMs: Long,
    @SerialName("sessions_count")
    val sessionsCount: Int,
    @SerialName("books_listened")
    val booksListened: List<Int>
)
