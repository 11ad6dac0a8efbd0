package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A catalog book offered as a match for a local book.
 */
@Serializable
data class BookMatchCandidate(
    val id: Int,
    val title: String? = null,
    val author: List<String>? = null,
    val narrator: List<String>? = null,
    val series: List<BookMatchSeriesInfo>? = null,
    val genres: List<String>? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("cover_image") val coverImage: String? = null,
    @SerialName("file_count") val fileCount: Int? = null,
    @SerialName("audio_files") val audioFiles: List<RemoteAudioFileInfo>? = null,
    @SerialName("match_confidence") val matchConfidence: Float = 0f,
)
