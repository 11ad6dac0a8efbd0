/*
 * Serializable request naming recipients, groups or everyone, plus an optional message and start
 * offset.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendRecommendationRequestDto(
    @SerialName("recipient_ids") val recipientIds: List<Int> = emptyList(),
    @SerialName("group_ids") val groupIds: List<Int> = emptyList(),
    val everyone: Boolean = false,
    val message: String? = null,
    @SerialName("start_position_ms") val startPositionMs: Long? = null,
)
