/*
 * Carries one book's playback position and completion percentage as a serializable record, for use
 * in sync payloads.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * bookId, title and author default to null when absent; positionMs, progressPercentage and
 * lastUpdated must be present to decode.
 */
@Serializable
data class SyncProgressItem(
    @SerialName("bookId")
    val bookId: Int? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("author")
    val author: String? = null,
    @SerialName("positionMs")
    val positionMs: Long,
    @SerialName("progressPercentage")
    val progressPercentage: Float,
    @SerialName("lastUpdated")
    val lastUpdated: String
)
