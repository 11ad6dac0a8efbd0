/*
 * Describes one timeline period as decoded from JSON, with snake_case keys mapped onto Kotlin
 * properties, plus its totals and a list of book entries.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four period fields have no defaults, so decoding fails if any is missing, while absent
 * counts become zero and an absent book list becomes empty.
 */
@Serializable
data class TimelineDetailDto(
    @SerialName("period_type") val periodType: String,
    @SerialName("period") val period: String,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    @SerialName("total_seconds") val totalSeconds: Int = 0,
    @SerialName("total_minutes") val totalMinutes: Int = 0,
    @SerialName("session_count") val sessionCount: Int = 0,
    @SerialName("books_count") val booksCount: Int = 0,
    @SerialName("books") val books: List<TimelineDetailBookDto> = emptyList(),
)
