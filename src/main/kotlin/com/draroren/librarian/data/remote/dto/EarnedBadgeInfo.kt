/*
 * Holds one earned badge decoded from snake_case JSON fields.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only badge_id is required; an absent name or key decodes as null.
 */
@Serializable
data class EarnedBadgeInfo(
    @SerialName("badge_id") val badgeId: Int,
    @SerialName("badge_name") val badgeName: String? = null,
    @SerialName("badge_key") val badgeKey: String? = null
)
