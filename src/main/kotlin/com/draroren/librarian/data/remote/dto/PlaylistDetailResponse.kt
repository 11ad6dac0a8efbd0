package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A playlist together with its items. */
@Serializable
data class PlaylistDetailResponse(
    @SerialName("playlist") val playlist: PlaylistDto,
    @SerialName("items") val items: List<PlaylistItemDto>
)
