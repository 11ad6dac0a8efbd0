/*
 * Serializable record of one bookmark: book id, position in milliseconds, optional title, note and
 * chapter.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

/**
 * Decoding requires stringId, bookId, positionMs and createdAt; other fields fall back to
 * defaults.
 */
@Serializable
data class SyncBookmark(
    val stringId: String,
    val bookId: Int,
    val positionMs: Long,
    val title: String? = null,
    val note: String? = null,
    val isAuto: Boolean = false,
    val chapterNumber: Int? = null,
    val chapterTitle: String? = null,
    val createdAt: String,
    val deleted: Boolean = false,
)
