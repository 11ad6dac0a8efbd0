/*
 * Declares the contract for user-made book lists: flows of the lists, of the books in one list and
 * of the list ids that hold a book, plus suspend mutations and the same push and pull sync pair
 * that BlockRepository has.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.UserBookList
import kotlinx.coroutines.flow.Flow

interface BookListRepository {
    fun observeLists(): Flow<List<UserBookList>>
    fun observeBooksInList(listId: String): Flow<List<Book>>
    fun observeListIdsForBook(bookId: Int): Flow<Set<String>>

    suspend fun ensureDefaultReadQueueList(defaultName: String)
    suspend fun createList(name: String): UserBookList
    suspend fun renameList(id: String, name: String)

    suspend fun deleteList(id: String)

    suspend fun addBookToList(listId: String, bookId: Int)
    suspend fun removeBookFromList(listId: String, bookId: Int)
    suspend fun addBooksToList(listId: String, bookIds: List<Int>)

    suspend fun pushPendingChanges()
    suspend fun pullRemote(): Boolean
}
