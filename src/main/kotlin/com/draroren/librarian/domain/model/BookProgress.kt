package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Listening progress of one book, as shown in the statistics lists.
 */
@Serializable
data class BookProgress(
    val bookId: Int,
    val positionMs: Long,
    val durationMs: Long,
    val lastUpdatedMs: Long,
    val isFinished: Boolean,
)
