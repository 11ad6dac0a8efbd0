package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

/**
 * Summary of a playback session.
 *
 * @property bookId Identifier of the book for this session.
 * @property startEpochMs Session start timestamp in epoch milliseconds.
 * @property endEpochMs Session end timestamp in epoch milliseconds.
 * @property durationMs Total duration of the session in milliseconds.
 * @property playbackSpeed Playback speed multiplier during the session.
 */
@Serializable
data class SessionSummary(
    val bookId: Int?,
    val startEpochMs: Long,
    val endEpochMs: Long,
    val durationMs: Long,
    val playbackSpeed: Float = 1f
)
