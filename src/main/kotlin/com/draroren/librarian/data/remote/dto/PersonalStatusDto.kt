/*
 * Carries queue and wishlist flags decoded from JSON; any missing field falls back to false or
 * null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nothing ties queueOrder to isQueued, so either can be set without the other.
 */
@Serializable
data class PersonalStatusDto(
    @SerialName("is_queued") val isQueued: Boolean = false,
    @SerialName("queue_order") val queueOrder: Int? = null,
    @SerialName("is_wishlisted") val isWishlisted: Boolean = false
)
