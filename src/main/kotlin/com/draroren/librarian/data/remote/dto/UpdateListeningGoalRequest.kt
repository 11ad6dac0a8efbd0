/*
 * Listening goal update body. Only periodType, metric and targetMinutes are required; every scope
 * field from genre_id through book_author, and both dates, default to null, while isActive
 * defaults to true. Keys are snake_case through SerialName, and the dates are plain strings that
 * are not parsed here.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateListeningGoalRequest(
    @SerialName("period_type") val periodType: String,
    val metric: String,
    @SerialName("target_minutes") val targetMinutes: Int,
    @SerialName("genre_id") val genreId: Int? = null,
    @SerialName("playlist_id") val playlistId: Int? = null,
    @SerialName("series_id") val seriesId: Int? = null,
    @SerialName("author_id") val authorId: Int? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("book_id") val bookId: Int? = null,
    @SerialName("book_title") val bookTitle: String? = null,
    @SerialName("book_author") val bookAuthor: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
