package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DiscoveryShelf

/**
 * Shelves stay in the list even if filtering leaves them empty.
 */
fun List<DiscoveryShelf>.withoutReadBooks(): List<DiscoveryShelf> =
    map { shelf -> shelf.copy(books = shelf.books.filterNot(Book::isRead)) }

/**
 * An unknown id leaves every shelf unchanged.
 */
fun List<DiscoveryShelf>.withoutBook(bookId: Int): List<DiscoveryShelf> =
    map { shelf -> shelf.copy(books = shelf.books.filterNot { it.id == bookId }) }
