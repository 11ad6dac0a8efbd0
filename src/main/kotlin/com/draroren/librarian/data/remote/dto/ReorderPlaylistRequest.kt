/*
 * Serializable request body that wraps a list of PlaylistOrderItem entries under the JSON key
 * items.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReorderPlaylistRequest(
    @SerialName("items") val items: List<PlaylistOrderItem>
)
