/*
 * Playlist entry keyed by id and book_id; an absent title becomes an empty string, an absent
 * is_read becomes false, and author and presence status become null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistItemDto(
    val id: Int,
    @SerialName("book_id") val bookId: Int,
    val title: String = "",
    val author: String? = null,
    @SerialName("presence_status") val presenceStatus: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
)
