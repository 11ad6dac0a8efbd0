/*
 * Holds one ranked leaderboard row decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to the Kotlin properties.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * userId and deviceId are both nullable, so a row may carry either, both or neither.
 */
@Serializable
data class LeaderboardEntry(
    val rank: Int,
    @SerialName("user_id") val userId: String?,
    @SerialName("device_id") val deviceId: String?,
    @SerialName("total_points") val totalPoints: Int,
    @SerialName("total_badges") val totalBadges: Int,
    @SerialName("display_name") val displayName: String
)
