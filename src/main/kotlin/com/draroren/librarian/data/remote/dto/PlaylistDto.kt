/*
 * Playlist record; itemCount defaults to bookCount, so a body with book_count 5 and no item_count
 * gives itemCount 5.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistDto(
    val id: Int,
    val name: String,
    val description: String? = null,
    @SerialName("book_count") val bookCount: Int = 0,
    @SerialName("item_count") val itemCount: Int = bookCount,
)
