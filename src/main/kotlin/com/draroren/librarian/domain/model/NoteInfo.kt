/*
 * A serializable note snapshot holding content, visibility, an optional millisecond position, an
 * optional color tag and timestamps.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NoteInfo(
    val id: String,
    val content: String,
    val isPublic: Boolean,
    val positionMs: Long?,
    val colorTag: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
