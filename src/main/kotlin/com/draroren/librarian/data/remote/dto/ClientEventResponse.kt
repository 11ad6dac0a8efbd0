/*
 * Serializable reply to a client event; when fields are missing, decoding gives success true, no
 * message and an empty badges_earned list.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientEventResponse(
    val success: Boolean = true,
    val message: String? = null,
    @SerialName("badges_earned")
    val badgesEarned: List<EarnedBadgeInfo> = emptyList(),
)
