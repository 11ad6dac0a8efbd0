/*
 * Decodes or encodes a JSON object whose playlists array holds PlaylistDto entries.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistListResponse(
    val playlists: List<PlaylistDto>
)
