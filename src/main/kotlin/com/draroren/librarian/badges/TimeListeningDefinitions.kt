/*
 * Describes six cumulative listening-time badges in two parallel pieces: the items list holds each
 * badge's display data, tier, category and sort position, and thresholdsMs maps each item's id
 * string to the total milliseconds it requires. hoursToMillis builds those thresholds. The two
 * pieces are linked only by matching id strings, so adding, renaming or removing a badge means
 * editing both.
 */
package com.draroren.librarian.badges

/**
 * As a Kotlin object, this is a single instance whose lists and map are built once, on first
 * access.
 */
object TimeListeningDefinitions {
    /**
     * The list is already in ascending sortOrder (10, 15, 20, 25, 30, 40), and tiers never drop
     * along it; the first two entries are both Bronze. For example, listening.25h sorts at 25 and
     * needs 90,000,000 ms, which is 25 × 3,600,000.
     */
    val items: List<BadgeDefinition> = listOf(
        BadgeDefinition(
            id = BadgeId("listening.first_hour"),
            title = "First Hour",
            description = "Listen for 1 hour",
            tier = BadgeTier.Bronze,
            category = BadgeCategory.Milestone,
            sortOrder = 10
        ),
        BadgeDefinition(
            id = BadgeId("listening.5h"),
            title = "5 Hours",
            description = "Listen for 5 hours",
            tier = BadgeTier.Bronze,
            category = BadgeCategory.Dedication,
            sortOrder = 15
        ),
        BadgeDefinition(
            id = BadgeId("listening.10h"),
            title = "10 Hours",
            description = "Listen for 10 hours",
            tier = BadgeTier.Silver,
            category = BadgeCategory.Dedication,
            sortOrder = 20
        ),
        BadgeDefinition(
            id = BadgeId("listening.25h"),
            title = "25 Hours",
            description = "Listen for 25 hours",
            tier = BadgeTier.Silver,
            category = BadgeCategory.Dedication,
            sortOrder = 25
        ),
        BadgeDefinition(
            id = BadgeId("listening.50h"),
            title = "50 Hours",
            description = "Listen for 50 hours",
            tier = BadgeTier.Gold,
            category = BadgeCategory.Mastery,
            sortOrder = 30
        ),
        BadgeDefinition(
            id = BadgeId("listening.100h"),
            title = "100 Hours",
            description = "Listen for 100 hours",
            tier = BadgeTier.Platinum,
            category = BadgeCategory.Mastery,
            sortOrder = 40
        )
    )

    /**
     * Keyed by the same strings as the item ids. Values are cumulative milliseconds: 1 hour is
     * 3,600,000 and 100 hours is 360,000,000.
     */
    val thresholdsMs: Map<String, Long> = mapOf(
        "listening.first_hour" to hoursToMillis(1),
        "listening.5h" to hoursToMillis(5),
        "listening.10h" to hoursToMillis(10),
        "listening.25h" to hoursToMillis(25),
        "listening.50h" to hoursToMillis(50),
        "listening.100h" to hoursToMillis(100)
    )

    /**
     * hours is Long, so the product is computed in Long and 100 hours does not overflow.
     */
    private fun hoursToMillis(hours: Long): Long = hours * 60 * 60 * 1000
}
