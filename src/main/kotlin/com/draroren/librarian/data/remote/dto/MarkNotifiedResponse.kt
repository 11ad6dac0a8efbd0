package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response to a mark-notified request.
 */
@Serializable
data class MarkNotifiedResponse(
    val success: Boolean,
    val message: String,
    @SerialName("marked_count")
    val markedCount: Int
)
