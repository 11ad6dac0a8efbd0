/*
 * Wraps a list of per-day listening records for decoding.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding still succeeds when success or daily_stats is absent, because both have defaults.
 */
@Serializable
data class DailyStatsResponse(
    val success: Boolean = true,
    @SerialName("daily_stats")
    val dailyStats: List<DailyListeningDto> = emptyList()
)
