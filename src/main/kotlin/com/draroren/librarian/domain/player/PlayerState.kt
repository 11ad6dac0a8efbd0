package com.draroren.librarian.domain.player

/**
 * Domain model representing the persisted state of the audio player.
 */
data class PlayerState(
    val bookId: Int,
    val title: String?,
    val author: String?,
    val contentPath: String?,
    val positionMs: Long,
    val timestamp: Long
)
