/*
 * Carries per-book reading data decoded by kotlinx.serialization, with the read and finish
 * timestamps kept as raw strings.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookUserDataDto(
    val progress: BookProgressDto? = null,
    val recommendations: List<RecommendationDto>? = null,
    val status: PersonalStatusDto? = null,
    val tags: List<String>? = null,
    @SerialName("is_read")
    val isRead: Boolean = false,
    @SerialName("marked_read_at")
    val markedReadAt: String? = null,
    @SerialName("finished_at")
    val finishedAt: String? = null,
)
