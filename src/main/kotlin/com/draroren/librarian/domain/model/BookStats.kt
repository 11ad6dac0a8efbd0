package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Only bookId lacks a default, so payloads missing any other field still decode.
 */
@Serializable
data class BookStats(
    val version: Int = 1,
    val bookId: Int,
    val startedAtEpochMs: Long? = null,
    val lastProgressAtEpochMs: Long? = null,
    val finishedAtEpochMs: Long? = null,
    val lastPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isFinished: Boolean = false,
    val completionCount: Int = 0,
)
