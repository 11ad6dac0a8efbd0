package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input and then decode to their defaults.
 */
@Serializable
data class BadgeDefinition(
    val id: BadgeId,
    val title: String,
    val description: String,
    val tier: BadgeTier,
    val category: BadgeCategory,
    val points: Int = 0,
    val isRepeatable: Boolean = false,
    val hiddenUntilEarned: Boolean = false,
    val sortOrder: Int = 0,
)
