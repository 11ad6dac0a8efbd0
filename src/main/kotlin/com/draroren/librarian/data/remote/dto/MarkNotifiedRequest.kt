package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body listing the badge ids to mark as notified.
 */
@Serializable
data class MarkNotifiedRequest(
    @SerialName("badge_ids")
    val badgeIds: List<Int>
)
