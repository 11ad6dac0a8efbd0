/*
 * Decodes a listening-goal breakdown from JSON via kotlinx.serialization, keeping the period
 * bounds as unparsed strings.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so every JSON key must be present for decoding to succeed.
 */
@Serializable
data class ListeningGoalBreakdownResponse(
    @SerialName("period_start") val periodStart: String,
    @SerialName("period_end") val periodEnd: String,
    @SerialName("elapsed_percent") val elapsedPercent: Float,
    @SerialName("progress_percent") val progressPercent: Float,
    @SerialName("metric") val metric: String,
    @SerialName("entries") val entries: List<ListeningGoalBreakdownEntryDto>,
)
