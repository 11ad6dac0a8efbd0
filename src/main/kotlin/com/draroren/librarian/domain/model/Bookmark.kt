/*
 * Serializable record of a position in a book, in milliseconds, with a title, an optional note and
 * optional chapter details; isAuto defaults to false.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Bookmark(
    val id: Int,
    val bookId: Int,
    val positionMs: Long,
    val title: String,
    val note: String?,
    val isAuto: Boolean = false,
    val createdAt: Long,
    val chapterNumber: Int? = null,
    val chapterTitle: String? = null,
    val stringId: String? = null,
)
