/*
 * Holds one book's id, title, author, position, duration and chapter title as a serializable
 * record.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field is nullable, so any value may be null.
 */
@Serializable
data class BookSnapshot(
    val bookId: Int?,
    val title: String?,
    val author: String?,
    val positionMs: Long?,
    val durationMs: Long?,
    val chapterTitle: String?,
)
