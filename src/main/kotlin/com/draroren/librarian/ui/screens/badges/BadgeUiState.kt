package com.draroren.librarian.ui.screens.badges

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.model.BadgeCategory
import com.draroren.librarian.domain.model.BadgeStatsDetails
import com.draroren.librarian.domain.model.LeaderboardEntry

@Immutable
data class BadgeUiState(
    val badges: List<Badge> = emptyList(),
    val categories: List<BadgeCategory> = emptyList(),
    val stats: BadgeStatsDetails? = null,
    val unnotifiedBadges: List<Badge> = emptyList(),
    val leaderboard: List<LeaderboardEntry> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingStats: Boolean = false,
    val error: String? = null,
    val selectedCategory: String? = null,
    val sortOrder: BadgeSortOrder = BadgeSortOrder.PROGRESSION
) {
    companion object {
        data class BadgeWithHidden(
            val badge: Badge,
            val hiddenTiers: Int,
            // All earned tiers of the displayed family, ordered by series rank
            // (including the displayed badge). Empty for unearned cards.
            val stackedEarned: List<Badge> = emptyList()
        )

        /** Position of a badge within its series; badges without an order rank as 0. */
        private fun seriesRank(badge: Badge): Int = badge.seriesOrder ?: 0

        /**
         * Collapses each progression family (see [progressionFamily]) to at most two cards:
         *  - the highest earned tier, with [BadgeWithHidden.hiddenTiers] = the number of
         *    other earned tiers and [BadgeWithHidden.stackedEarned] = all earned tiers;
         *  - the lowest unearned tier, with [BadgeWithHidden.hiddenTiers] = the number of
         *    other unearned tiers.
         * Earned cards come first, then the result is ordered by category and family.
         */
        fun nextInProgressionWithHidden(badges: List<Badge>): List<BadgeWithHidden> =
            badges
                .groupBy { progressionFamily(it) }
                .values
                .flatMap { group ->
                    val sorted = group.sortedBy { seriesRank(it) }
                    // filter keeps the rank order, so earned.last() is the highest earned tier and
                    // unearned.first() the lowest locked one. For ranks 1, 2, 3 with 1 and 2
                    // earned, this gives rank 2 with hiddenTiers 1 and rank 3 with hiddenTiers 0.
                    val earned = sorted.filter { it.earned }
                    val unearned = sorted.filter { !it.earned }
                    buildList {
                        if (earned.isNotEmpty()) {
                            add(
                                BadgeWithHidden(
                                    badge = earned.last(),
                                    hiddenTiers = earned.size - 1,
                                    stackedEarned = earned
                                )
                            )
                        }
                        if (unearned.isNotEmpty()) {
                            add(BadgeWithHidden(badge = unearned.first(), hiddenTiers = unearned.size - 1))
                        }
                    }
                }
                .sortedWith(
                    compareBy<BadgeWithHidden> { !it.badge.earned } // earned first
                        .thenBy { it.badge.category }
                        .thenBy { progressionFamily(it.badge) }
                )

        fun nextInProgression(badges: List<Badge>): List<Badge> =
            nextInProgressionWithHidden(badges).map { it.badge }

        /**
         * Filtering first means each family yields at most one card, the highest earned tier, and
         * never a locked card.
         */
        fun earnedInProgressionWithHidden(badges: List<Badge>): List<BadgeWithHidden> =
            nextInProgressionWithHidden(badges.filter { it.earned })

        fun earnedInProgression(badges: List<Badge>): List<Badge> =
            earnedInProgressionWithHidden(badges).map { it.badge }

        fun sortByRecentlyEarned(badges: List<BadgeWithHidden>): List<BadgeWithHidden> =
            badges.sortedWith(
                compareByDescending<BadgeWithHidden> { it.badge.earnedAtEpochMs ?: Long.MIN_VALUE }
                    .thenBy { !it.badge.earned } // locked last
            )

        fun nextInSeries(badges: List<Badge>, current: Badge): Badge? {
            if (current.seriesKey == null) return null
            val sorted = badges
                .filter { it.seriesKey == current.seriesKey }
                .sortedBy { seriesRank(it) }
            // idx is -1 when current is not among badges with its seriesKey. getOrNull returns
            // null past the top tier.
            val idx = sorted.indexOfFirst { it.id == current.id }
            if (idx == -1) return null
            return sorted.getOrNull(idx + 1)
        }

        /**
         * Progression-stacking family key. Rules:
         *  1. `series_key` when non-null.
         *  2. Otherwise the badge's own `key`.
         */
        fun progressionFamily(badge: Badge): String {
            // A badge without seriesKey forms its own family, but it would join a series whose
            // seriesKey equals its key.
            return badge.seriesKey ?: badge.key
        }

    }

    val displayedBadgesWithHidden: List<BadgeWithHidden>
        get() {
            // This getter recomputes the grouping and sort on every read.
            val next = nextInProgressionWithHidden(badges)
            return when (sortOrder) {
                BadgeSortOrder.PROGRESSION -> next
                BadgeSortOrder.RECENTLY_EARNED -> sortByRecentlyEarned(next)
            }
        }

    val displayedBadges: List<Badge>
        get() = displayedBadgesWithHidden.map { it.badge }
}
