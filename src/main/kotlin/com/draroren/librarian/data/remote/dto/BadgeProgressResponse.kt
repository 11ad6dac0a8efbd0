package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.BadgeProgress
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API response wrapper for badge progress.
 *
 * Backend returns: { "progress": [...], "total_badges": ..., "filtered_count": ... }
 */
@Serializable
data class BadgeProgressResponse(
    val progress: List<BadgeProgress>,
    @SerialName("total_badges")
    val totalBadges: Int,
    @SerialName("filtered_count")
    val filteredCount: Int
)
