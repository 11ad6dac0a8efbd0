/*
 * Listening progress for one book, with each property bound to a snake_case key by SerialName;
 * only lastListenedAt may hold null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookProgressDto(
    @SerialName("position_ms")     val positionMs: Long,
    @SerialName("percentage")      val percentage: Float,
    @SerialName("last_listened_at") val lastListenedAt: String?,
    @SerialName("is_completed")    val isCompleted: Boolean,
)
