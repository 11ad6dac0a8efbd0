package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

/**
 * Comparator for ordering books by most recently played descending, falling back to
 * createdAt when lastPlayedAt is null.
 */
class BookRecencyComparator : java.util.Comparator<Book> {
    /**
     * Newest first. A book played at 200 sorts before one never played but created at 100, and
     * equal keys compare as 0.
     */
    override fun compare(a: Book, b: Book): Int = compareBy<Book>(
        { it.lastPlayedAt ?: it.createdAt },
    ).reversed()
        .compare(a, b)
}
