package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One finished listening session, reported to the statistics endpoint.
 */
@Serializable
data class ListeningSessionReport(
    @SerialName("book_id") val bookId: Int,
    @SerialName("start_time_ms") val startTimeMs: Long,
    @SerialName("end_time_ms") val endTimeMs: Long,
    @SerialName("duration_ms") val durationMs: Long,
)
