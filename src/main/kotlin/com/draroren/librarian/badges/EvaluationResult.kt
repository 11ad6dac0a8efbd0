package com.draroren.librarian.badges

/**
 * Result of a badge evaluation. Two parallel views: badges
 * that are freshly earned (appended to [UserBadgesState.earned])
 * and per-badge progress snapshots (upserted into
 * [UserBadgesState.inProgress]).
 */
data class EvaluationResult(
    val earned: List<EarnedBadge> = emptyList(),
    val progress: List<BadgeProgress> = emptyList(),
)
