/*
 * Holds one badge decoded from JSON, with snake_case keys mapped by SerialName and defaults
 * filling absent optional fields. Two computed properties derive display values: an emoji taken
 * from the icon or else the category, and the earned time in epoch milliseconds.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class Badge(
    val id: Int,
    val key: String,
    val name: String,
    val description: String,
    val icon: String,
    @SerialName("image_url") val imageUrl: String? = null,
    val category: String,
    val tier: String,
    @SerialName("series_key") val seriesKey: String? = null,
    @SerialName("series_order") val seriesOrder: Int? = null,
    val points: Int,
    @SerialName("is_repeatable") val isRepeatable: Boolean = false,
    val earned: Boolean = false,
    @SerialName("earned_at") val earnedAt: String? = null,
    @SerialName("earned_at_human") val earnedAtHuman: String? = null,
    @SerialName("times_earned") val timesEarned: Int = 0,
    @SerialName("tier_level") val tierLevel: Int = 1,
    @SerialName("progress_percentage") val progressPercentage: Int = 0,
    @SerialName("can_earn_again") val canEarnAgain: Boolean = false,
    @Serializable(with = FlexibleStringIntMapSerializer::class)
    @SerialName("criteria_met") val criteriaMet: Map<String, Int>? = null,
    @SerialName("is_notified") val isNotified: Boolean = true,
) {
    /**
     * A value like "trophy.png" contains a dot, so it fails the emoji check and the category's
     * icon is shown instead.
     */
    val displayEmoji: String
        get() = icon.takeIf { it.looksLikeEmoji() }
            ?: BadgeCategoryType.fromString(category).icon

    val earnedAtEpochMs: Long?
        get() = earnedAt?.let {
            // Instant.parse reads an ISO-8601 text such as "2024-01-01T00:00:00Z"; a text it
            // cannot parse yields null instead of throwing.
            runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull()
        }

    // A short value without path, dot or URL characters is taken to be an emoji.
    private fun String.looksLikeEmoji(): Boolean {
        val value = trim()
        // A blank icon is never treated as an emoji, so it also falls back to the category icon.
        if (value.isEmpty()) return false
        return !value.contains('/') &&
            !value.contains('.') &&
            !value.contains("http") &&
            value.length <= 4
    }
}
