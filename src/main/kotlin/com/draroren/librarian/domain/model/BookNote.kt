/*
 * Holds a note on a book, text by default, with optional position in milliseconds, color tag and
 * linked file.
 */
package com.draroren.librarian.domain.model

/**
 * Defaults give a private text note without position, file or color, syncStatus 0.
 */
data class BookNote(
    val id: Int,
    val stringId: String,
    val bookId: Int,
    val content: String,
    val isPublic: Boolean = false,
    val positionMs: Long? = null,
    val colorTag: String? = null,
    val syncStatus: Int = 0,
    val noteType: NoteType = NoteType.TEXT,
    val linkedFilePath: String? = null,
    val linkedFileName: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
