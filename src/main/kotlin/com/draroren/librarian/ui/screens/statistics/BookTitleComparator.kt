package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.Book

/** Orders books by title, ignoring case. */
internal class BookTitleComparator : Comparator<Book> {
    /**
     * lowercase() ignores the device locale, and titles equal apart from case compare as zero.
     */
    override fun compare(a: Book, b: Book): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
