/*
 * Defines fixed string media IDs for the root and categories, and encodes book IDs as a prefix
 * plus an integer.
 */
package com.draroren.librarian.audio

object LibrarianMediaIds {
    const val ROOT = "librarian_root"

    // Top-level categories
    const val CONTINUE = "category:continue"
    const val RECENT = "category:recent"
    const val DOWNLOADED = "category:downloaded"
    const val ALL_BOOKS = "category:all_books"

    // Special
    const val LAST_PLAYED = "librarian_last_played"

    // Dynamic items
    private const val BOOK_PREFIX = "book:"

    fun book(bookId: Int): String = "$BOOK_PREFIX$bookId"

    fun parseBookId(mediaId: String): Int? {
        // Non-book IDs or non-numeric suffixes give null; "book:7" gives 7.
        return if (mediaId.startsWith(BOOK_PREFIX)) mediaId.removePrefix(BOOK_PREFIX).toIntOrNull() else null
    }
}
