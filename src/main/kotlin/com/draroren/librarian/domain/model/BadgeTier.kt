/*
 * Lists badge tiers, each with a display name and a hex color, and parses tier names without
 * regard to case.
 */
package com.draroren.librarian.domain.model

enum class BadgeTier(val displayName: String, val color: String) {
    BRONZE("Bronze", "#CD7F32"),
    SILVER("Silver", "#C0C0C0"),
    GOLD("Gold", "#FFD700"),
    PLATINUM("Platinum", "#E5E4E2"),
    DIAMOND("Diamond", "#B9F2FF");

    companion object {
        fun fromString(tier: String): BadgeTier {
            // An unmatched name falls back to BRONZE: "gold" gives GOLD, while "ruby" gives
            // BRONZE.
            return values().find { it.name.equals(tier, ignoreCase = true) } ?: BRONZE
        }
    }
}
