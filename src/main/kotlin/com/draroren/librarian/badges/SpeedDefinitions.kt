/*
 * Declares three speed badges and their playback-speed thresholds. The two collections are keyed
 * by the same id strings, so adding a badge means updating both.
 */
package com.draroren.librarian.badges

object SpeedDefinitions {
    /**
     * Tiers rise with speed, and sortOrder values leave gaps of 5 between entries.
     */
    val items: List<BadgeDefinition> = listOf(
        BadgeDefinition(
            id = BadgeId("speed.1_25x"),
            title = "1.25x Speed",
            description = "Reach 1.25x playback speed",
            tier = BadgeTier.Bronze,
            category = BadgeCategory.Speed,
            sortOrder = 5
        ),
        BadgeDefinition(
            id = BadgeId("speed.1_5x"),
            title = "1.5x Speed",
            description = "Reach 1.5x playback speed",
            tier = BadgeTier.Silver,
            category = BadgeCategory.Speed,
            sortOrder = 10
        ),
        BadgeDefinition(
            id = BadgeId("speed.2_0x"),
            title = "2.0x Speed",
            description = "Reach 2.0x playback speed",
            tier = BadgeTier.Gold,
            category = BadgeCategory.Speed,
            sortOrder = 15
        )
    )

    // Stored as hundredths (x100)
    val thresholdsX100: Map<String, Long> = mapOf(
        "speed.1_25x" to 125L,
        "speed.1_5x" to 150L,
        "speed.2_0x" to 200L
    )
}
