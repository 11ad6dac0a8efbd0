package com.draroren.librarian.ui.screens.lists

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository

suspend fun updateBookAndMarkRead(
    localBookRepository: BookRepository,
    book: Book,
    newIsRead: Boolean,
    remoteBookRepository: RemoteBookRepository,
) {
    val updated = book.copy(isRead = newIsRead)
    // The local copy is written before the remote call, so a failing remote call leaves the local
    // change in place.
    localBookRepository.updateBookLocally(updated)
    // The remote side is addressed by the API id when the book has one.
    remoteBookRepository.markBookRead(book.apiId ?: book.id, newIsRead)
}
