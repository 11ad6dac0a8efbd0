package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.Badge
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API response wrapper for badges.
 *
 * Backend returns: { "badges": [...], "total_badges": ..., "earned_badges": ... }
 */
@Serializable
data class BadgeResponse(
    val badges: List<Badge>,
    @SerialName("total_badges")
    val totalBadges: Int,
    @SerialName("earned_badges")
    val earnedBadges: Int
)
