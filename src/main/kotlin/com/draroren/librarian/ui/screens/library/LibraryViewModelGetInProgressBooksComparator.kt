/*
 * Orders books by lastPlayedAt, most recent first; a missing timestamp counts as 0L, so those
 * books sort after any positive timestamp.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book

private class LibraryViewModelGetInProgressBooksComparator : Comparator<Book> {
    override fun compare(a: Book, b: Book): Int {
        return compareValues(b.lastPlayedAt ?: 0L, a.lastPlayedAt ?: 0L)
    }
}
