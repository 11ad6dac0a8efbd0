/*
 * Recommendation record that maps snake_case JSON keys through SerialName.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs sender_name and message, which have no defaults, but message may hold null.
 */
@Serializable
data class RecommendationDto(
    @SerialName("id")
    val id: String? = null,
    @SerialName("sender_name")
    val senderName: String,
    @SerialName("message")
    val message: String?,
    @SerialName("sent_at")
    val sentAt: String? = null
)
