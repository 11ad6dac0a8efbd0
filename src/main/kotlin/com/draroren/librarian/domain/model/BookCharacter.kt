/*
 * Holds a character entry, optionally tied to a book or series, with summary, bullet points,
 * linked characters, visibility and timestamps.
 */
package com.draroren.librarian.domain.model

/**
 * Lists default to empty, isPublic to false and syncStatus to 0.
 */
data class BookCharacter(
    val id: Int,
    val stringId: String,
    val bookId: Int?,
    val seriesId: Int?,
    val name: String,
    val summary: String,
    val isPublic: Boolean = false,
    val colorTag: String? = null,
    val bulletPoints: List<String> = emptyList(),
    val linkedCharacters: List<LinkedCharacter> = emptyList(),
    val syncStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
