/*
 * Decoded reply after sending a recommendation; any JSON key left out takes its declared default.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendRecommendationResponseDto(
    val message: String? = null,
    val batchId: String? = null,
    val recipientCount: Int = 0,
    val skippedRecipientIds: List<Int> = emptyList(),
)
