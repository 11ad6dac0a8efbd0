package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input and then decode as false.
 */
@Serializable
data class BadgeDefinition(
    val id: BadgeId,
    val title: String,
    val description: String,
    val tier: BadgeTier,
    val category: BadgeCategory,
    val points: Int,
    val isRepeatable: Boolean = false,
    val hiddenUntilEarned: Boolean = false,
)
