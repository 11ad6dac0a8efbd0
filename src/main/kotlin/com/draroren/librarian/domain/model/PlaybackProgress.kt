/*
 * Holds one serializable snapshot of listening progress: position and total length in
 * milliseconds, chapter, finished flag, and optional per-item audio settings.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so stored data that lacks them still decodes to
 * false or null.
 */
@Serializable
data class PlaybackProgress(
    val positionMs: Long,
    val totalMs: Long,
    val currentChapterIndex: Int?,
    val lastUpdatedAt: Long,
    val isFinished: Boolean = false,
    val playbackSpeed: Float? = null,
    val equalizerSettings: com.draroren.librarian.domain.audio.EqualizerSettings? = null,
    val voiceBoost: Int? = null
)
