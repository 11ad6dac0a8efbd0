package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * User-saved bookmark within a book.
 */
@Serializable
data class BookmarkInfo(
    val id: String,
    val positionMs: Long,
    val title: String,
    val note: String?,
    val isAuto: Boolean = false,
    val createdAt: Long,
    /** Chapter the bookmark was saved in, if known. */
    val chapterIndex: Int?,
    val chapterTitle: String?,
) {
    companion object {
        /**
         * The random suffix (0 to 999999 inclusive) separates ids made in the same millisecond,
         * e.g. "bookmark_5000_42".
         */
        fun newId(nowMs: Long): String = "bookmark_${nowMs}_${(0..999999).random()}"
    }
}
