/*
 * Holds badge statistics decoded with kotlinx.serialization, mapping snake_case keys such as
 * total_badges onto Kotlin properties; the categories and tiers maps are read through
 * FlexibleStringIntMapSerializer.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The categories and tiers properties default to null, so input without those keys still decodes;
 * the other properties have no defaults.
 */
@Serializable
data class BadgeStatsDetails(
    @SerialName("total_badges")
    val totalBadges: Int,

    @SerialName("total_points")
    val totalPoints: Int,

    @Serializable(with = FlexibleStringIntMapSerializer::class)
    val categories: Map<String, Int>? = null,

    @Serializable(with = FlexibleStringIntMapSerializer::class)
    val tiers: Map<String, Int>? = null,

    @SerialName("recent_badges")
    val recentBadges: Int,

    @SerialName("latest_badge")
    val latestBadge: String?
)
