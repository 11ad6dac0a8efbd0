/*
 * Holds one listening goal as decoded from JSON with kotlinx.serialization, mapping the snake_case
 * keys onto properties: a target in minutes, current progress, an optional genre, playlist,
 * series, author or book scope, and the period's dates.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id, period_type, metric and target_minutes keys must be present or decoding throws; every
 * other key may be absent and then takes its default, so a bare goal decodes as active with zero
 * progress, no scope and null dates.
 */
@Serializable
data class ListeningGoalDto(
    val id: Int,
    @SerialName("period_type") val periodType: String,
    val metric: String,
    @SerialName("target_minutes") val targetMinutes: Int,

    @SerialName("progress_minutes") val progressMinutes: Int = 0,
    @SerialName("progress_percent") val progressPercent: Float = 0f,

    // Optional scope
    @SerialName("genre_id") val genreId: Int? = null,
    @SerialName("genre_name") val genreName: String? = null,
    @SerialName("playlist_id") val playlistId: Int? = null,
    @SerialName("playlist_name") val playlistName: String? = null,
    @SerialName("series_id") val seriesId: Int? = null,
    @SerialName("series_name") val seriesName: String? = null,
    @SerialName("author_id") val authorId: Int? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("book_id") val bookId: Int? = null,
    @SerialName("book_title") val bookTitle: String? = null,
    @SerialName("book_author") val bookAuthor: String? = null,

    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,

    @SerialName("elapsed_percent") val elapsedPercent: Float = 0f,  // How much of period has elapsed
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null
)
