package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.Book

internal class BookTitleThenByComparator2(
    private val previousComparator: Comparator<Book>
) : Comparator<Book> {
    override fun compare(a: Book, b: Book): Int {
        val primary = previousComparator.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // Case-insensitive title order breaks ties only when the previous comparator reports
            // equal.
            compareValues(a.title.lowercase(), b.title.lowercase())
        }
    }
}
