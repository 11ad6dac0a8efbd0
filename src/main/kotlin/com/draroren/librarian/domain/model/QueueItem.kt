package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * A position within a playlist.
 *
 * [isCurrentlyPlaying] defaults to false.
 */
@Serializable
data class QueueItem(
    val book: Book,
    val isCurrentlyPlaying: Boolean = false,
    val order: Int,
)
