/*
 * Serializable snapshot of earned badges, badges in progress and total points.
 */
package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty lists and zero points.
 */
@Serializable
data class UserBadgesState(
    val earned: List<EarnedBadge> = emptyList(),
    val inProgress: List<BadgeProgress> = emptyList(),
    val totalPoints: Int = 0
)
