/*
 * Renames a user book list by passing its id and the new name, as given, to the repository.
 */
package com.draroren.librarian.ui.screens.lists

import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.model.UserBookList

suspend fun renameUserBookList(
    bookListRepository: BookListRepository,
    list: UserBookList,
    name: String,
) {
    bookListRepository.renameList(list.id, name)
}
