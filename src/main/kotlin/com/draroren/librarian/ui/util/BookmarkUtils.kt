package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.model.BookmarkInfo

/**
 * Maps bookmark metadata into the local bookmark model.
 * The id is derived from this object's hash code.
 */
fun BookmarkInfo.toBookmark(bookId: Int): Bookmark = Bookmark(
    id = hashCode(),
    bookId = bookId,
    positionMs = positionMs,
    title = title,
    note = note,
    createdAt = createdAt,
    chapterNumber = chapterIndex,
    chapterTitle = chapterTitle,
)
