/*
 * Serializable character record with a visibility flag, an optional color tag and two Long
 * timestamps.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * If bulletPoints is missing from the input, it decodes to an empty list.
 */
@Serializable
data class CharacterInfo(
    val id: String,
    val name: String,
    val summary: String,
    val isPublic: Boolean,
    val colorTag: String?,
    val bulletPoints: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long
)
