package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

/**
 * A badge the user has earned, persisted on [UserBadgesState.earned].
 */
@Serializable
data class EarnedBadge(
    val id: BadgeId,
    /** When the badge was earned. */
    val earnedAtEpochMs: Long,
    /** The user's earned count recorded with this badge. */
    val totalEarnedCount: Int,
)
