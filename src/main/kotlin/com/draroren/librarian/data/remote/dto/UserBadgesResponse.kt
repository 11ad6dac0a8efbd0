/*
 * Carries the list of a user's badges together with the earned count, read from JSON using
 * kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.Badge
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserBadgesResponse(
    val badges: List<Badge>,
    @SerialName("total_earned") val totalEarned: Int
)
