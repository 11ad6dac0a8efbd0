package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * A note on a playlist: a title with an optional author and an optional
 * free-text note.
 */
@Serializable
data class PlaylistNote(
    val id: String,
    val playlistId: Int,
    val title: String,
    val author: String? = null,
    val note: String? = null,
    val createdAt: Long,
)
