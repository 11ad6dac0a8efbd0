/*
 * Deletes a user book list by passing only the list's id to the repository.
 */
package com.draroren.librarian.ui.screens.lists

import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.model.UserBookList

suspend fun deleteUserBookList(
    bookListRepository: BookListRepository,
    list: UserBookList,
) {
    bookListRepository.deleteList(list.id)
}
