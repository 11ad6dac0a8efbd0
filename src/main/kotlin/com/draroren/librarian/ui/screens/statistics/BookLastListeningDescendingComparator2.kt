package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.Book

internal class BookLastListeningDescendingComparator2(
    private val lastListeningByBook: Map<Int, Long>
) : Comparator<Book> {
    override fun compare(a: Book, b: Book): Int {
        val bLast = lastListeningByBook[b.id]
            ?: b.apiId?.let { lastListeningByBook[it] }
            ?: b.lastPlayedAt
            ?: 0L
        val aLast = lastListeningByBook[a.id]
            ?: a.apiId?.let { lastListeningByBook[it] }
            ?: a.lastPlayedAt
            ?: 0L
        // Swapped arguments put the newest first; a book with no timestamp counts as 0 and sorts
        // after positive ones.
        return compareValues(bLast, aLast)
    }
}
