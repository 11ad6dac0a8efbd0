/*
 * Describes one day segment as a serializable record that kotlinx.serialization maps to and from
 * snake_case JSON keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with no default, such as book_id or device_id, must be present when decoding. If absent,
 * the chapter fields become null, playback_speed becomes 1.0 and is_orphaned becomes false.
 */
@Serializable
data class DaySegmentDto(
    @SerialName("book_id") val bookId: Int,
    @SerialName("book_title") val bookTitle: String,
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    @SerialName("duration_ms") val durationMs: Long,
    @SerialName("start_position_ms") val startPositionMs: Long,
    @SerialName("end_position_ms") val endPositionMs: Long,
    @SerialName("chapter_name") val chapterName: String? = null,
    @SerialName("chapter_index") val chapterIndex: Int? = null,
    @SerialName("playback_speed") val playbackSpeed: Float = 1.0f,
    @SerialName("device_id") val deviceId: String,
    @SerialName("is_orphaned") val isOrphaned: Boolean = false,
)
