/*
 * Orders books by ascending id using compareValues on their ids.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book

internal class BookIdComparator : Comparator<Book> {
    override fun compare(a: Book, b: Book): Int = compareValues(a.id, b.id)
}
