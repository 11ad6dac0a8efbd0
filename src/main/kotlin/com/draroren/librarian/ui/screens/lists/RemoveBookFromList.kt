/*
 * Removes one book from a list by passing the list id and the book's id to the repository.
 */
package com.draroren.librarian.ui.screens.lists

import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.model.Book

suspend fun removeBookFromList(
    bookListRepository: BookListRepository,
    listId: String,
    book: Book,
) {
    bookListRepository.removeBookFromList(listId, book.id)
}
