/*
 * Carries a device's playback position, with optional duration and chapter details, as a
 * serialized body using snake_case keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only device and position are required; fields left unset stay null, and kotlinx Json omits them
 * under its default encodeDefaults=false.
 */
@Serializable
data class UpdateProgressRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("current_position_seconds") val currentPositionSeconds: Int,
    @SerialName("total_duration_seconds") val totalDurationSeconds: Int? = null,
    @SerialName("current_chapter") val currentChapter: Int? = null,
    @SerialName("current_chapter_name") val currentChapterName: String? = null,
    @SerialName("user_id") val userId: String? = null,
)
