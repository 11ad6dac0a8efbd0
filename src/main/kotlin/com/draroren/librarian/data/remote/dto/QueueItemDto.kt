/*
 * Holds one queue entry decoded from JSON, mapping snake_case keys to properties; the nullable
 * fields default to null when their keys are absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueItemDto(
    val id: Int,
    @SerialName("book_id") val bookId: Int,
    @SerialName("book_title") val bookTitle: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    val author: String? = null,
    val order: Int,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("added_at") val addedAt: String,
)
