/*
 * Decodes a badge statistics payload, reading the JSON key user_id into userId and the stats
 * object straight into the domain model BadgeStatsDetails.
 */
package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.BadgeStatsDetails
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BadgeStatsResponse(
    @SerialName("user_id") val userId: String,
    val stats: BadgeStatsDetails
)
