/*
 * Immutable serializable record of one book listening session, with its times, playback speed and
 * two durations; title and author default to null.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ListeningSession(
    val id: Int,
    val bookId: Int,
    val startTime: Long,
    val endTime: Long,
    val playbackSpeed: Float,
    val actualDuration: Long,
    val adjustedDuration: Long,
    val bookTitle: String? = null,
    val bookAuthor: String? = null
)
