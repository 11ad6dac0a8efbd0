package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

/**
 * A single page of books, with a flag telling whether another page follows.
 */
data class LibraryPage(
    val books: List<Book>,
    val hasMore: Boolean,
)
