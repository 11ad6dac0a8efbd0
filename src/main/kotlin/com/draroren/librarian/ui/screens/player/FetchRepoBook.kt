/*
 * Reloads a book by id from the repository, null if lookup fails.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

internal suspend fun PlayerViewModel.fetchRepoBook(currentBook: Book): Book? {
    return bookRepository.getBook(currentBook.id).getOrNull()
}
