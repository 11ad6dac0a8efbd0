package com.draroren.librarian.data.repository

import com.draroren.librarian.util.PlatformTime

/**
 * Adds every book to the list, all rows sharing one timestamp.
 */
internal fun BookListRepositoryImpl.insertBooksIntoList(bookIds: List<Int>, listId: String) {
    // Read once, outside the loop, so all rows share this timestamp.
    val now = PlatformTime.currentTimeMillis()
    for (bookId in bookIds) {
        database.userListsQueries.insertListItem(listId, bookId.toLong(), now)
    }
}
