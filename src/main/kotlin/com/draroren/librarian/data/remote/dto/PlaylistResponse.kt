/*
 * Wraps a single PlaylistDto under the JSON key playlist.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistResponse(
    val playlist: PlaylistDto
)
