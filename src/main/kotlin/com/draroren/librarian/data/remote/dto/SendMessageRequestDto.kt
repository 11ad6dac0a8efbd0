/*
 * Message body; only body is required, while subject and recipientId, keyed recipient_id, default
 * to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequestDto(
    val body: String,
    val subject: String? = null,
    @SerialName("recipient_id") val recipientId: Int? = null,
)
