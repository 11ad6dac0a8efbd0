/*
 * Holds a listening-time summary over a from/to range, decoded with kotlinx.serialization, which
 * maps the snake_case JSON keys onto Kotlin properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing day_filter decodes as "any" and missing weekdays as an empty list; every other field
 * is required, so decoding fails without it.
 */
@Serializable
data class TimelineSummaryDto(
    @SerialName("total_listening_time_ms") val totalListeningTimeMs: Long,
    @SerialName("total_sessions") val totalSessions: Int,
    val from: String,
    val to: String,
    @SerialName("group_by") val groupBy: String,
    @SerialName("day_filter") val dayFilter: String = "any",
    val weekdays: List<Int> = emptyList()
)
