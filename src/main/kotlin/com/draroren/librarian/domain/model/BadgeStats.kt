/*
 * Serializable pairing of a user ID with a BadgeStatsDetails object, with the ID keyed user_id in
 * JSON.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BadgeStats(
    @SerialName("user_id") val userId: String,
    val stats: BadgeStatsDetails
)
