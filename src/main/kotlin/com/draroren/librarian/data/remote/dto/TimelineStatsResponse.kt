/*
 * Serializable shape of a timeline stats reply: chart bars, a summary and an optional detail
 * section.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Because detail defaults to null, input without a detail field still decodes.
 */
@Serializable
data class TimelineStatsResponse(
    val bars: List<TimelineBarDto>,
    val summary: TimelineSummaryDto,
    val detail: TimelineDetailDto? = null,
)
