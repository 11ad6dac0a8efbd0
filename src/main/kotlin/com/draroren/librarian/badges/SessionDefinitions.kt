/*
 * Holds the catalogue of session-count badges as a fixed list of definitions, plus a separate map
 * from each badge id string to the number of sessions it needs. The map keys repeat the BadgeId
 * strings used in the list, so adding or renaming a badge means editing both places so that each
 * definition still has a matching threshold.
 */
package com.draroren.librarian.badges

/**
 * Four session-count milestones. points rise with the count, from 5 at one session to 30 at
 * fifty.
 */
object SessionDefinitions {
    /**
     * Tier and category do not rise in step with the count: the 10 and 25 badges are both Silver
     * and Dedication, and only their points, 15 and 20, tell them apart.
     */
    val items: List<BadgeDefinition> = listOf(
        BadgeDefinition(
            id = BadgeId("sessions.first"),
            title = "First Session",
            description = "Complete your first listening session",
            tier = BadgeTier.Bronze,
            category = BadgeCategory.Milestone,
            points = 5
        ),
        BadgeDefinition(
            id = BadgeId("sessions.10"),
            title = "10 Sessions",
            description = "Complete 10 listening sessions",
            tier = BadgeTier.Silver,
            category = BadgeCategory.Dedication,
            points = 15
        ),
        BadgeDefinition(
            id = BadgeId("sessions.25"),
            title = "25 Sessions",
            description = "Complete 25 listening sessions",
            tier = BadgeTier.Silver,
            category = BadgeCategory.Dedication,
            points = 20
        ),
        BadgeDefinition(
            id = BadgeId("sessions.50"),
            title = "50 Sessions",
            description = "Complete 50 listening sessions",
            tier = BadgeTier.Gold,
            category = BadgeCategory.Mastery,
            points = 30
        )
    )
    
    // Thresholds for session badges
    val thresholdsCount: Map<String, Long> = mapOf(
        "sessions.first" to 1L,
        "sessions.10" to 10L,
        "sessions.25" to 25L,
        "sessions.50" to 50L
    )
}
