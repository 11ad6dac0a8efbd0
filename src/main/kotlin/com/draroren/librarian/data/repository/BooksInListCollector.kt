/*
 * Turns each emitted batch of user list items into an ordered list of books and passes it to a
 * downstream collector. For each batch it first emits the books found in the local book table or
 * the catalog cache. It then fetches the remaining ids from the catalog API one at a time, caches
 * the ones that succeed, and emits a second, fuller list. So one input batch can produce two
 * emissions downstream.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.User_list_item
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

// Flow collector that maps list items to Book data
class BooksInListCollector(
    private val collector: FlowCollector<List<Book>>,
    private val repository: BookListRepositoryImpl,
) : FlowCollector<List<User_list_item>> {
        override suspend fun emit(value: List<User_list_item>) {
            val bookIds = value.map { it.book_id.toInt() }
            // An empty batch emits an empty list right away and makes no database or network
            // calls.
            if (bookIds.isEmpty()) {
                collector.emit(emptyList<Book>())
                return
            }

            val cachedBooks = repository.bookDatabase.getBooksByIds(bookIds)
            val cachedById = cachedBooks.associateBy { it.id }
            // Only ids missing from the local book table are looked up in the catalog cache, so a
            // local book takes precedence over a cached catalog copy.
            val cachedCatalogById =
                repository.bookDatabase.getCachedCatalogBooks(
                    bookIds.filterNot { cachedById.containsKey(it) }
                ).associateBy { it.id }

            // Map list items to available local or cached catalog books, preserving list order.
            val localOnlyList =
                bookIds.mapNotNull { bookId ->
                    cachedById[bookId] ?: cachedCatalogById[bookId]
                }
            // This first list can have gaps. For example, with ids 3, 7 and 9, where 3 is local
            // and 9 is cached, it emits the books for 3 and 9.
            collector.emit(localOnlyList)

            val missingIds =
                bookIds.filterNot { cachedById.containsKey(it) || cachedCatalogById.containsKey(it) }
            // When every id was found locally, there is no network fetch and no second emission.
            if (missingIds.isEmpty()) return

            // Fetch each missing book from the catalog one by one; failures are logged and skipped.
            val resolved = missingIds.mapNotNull { id ->
                runCatching { repository.bookApi.getBookById(id).toDomainModel() }
                    .onFailure { error ->
                        Napier.w(
                            "Failed to resolve list book $id from catalog",
                            error,
                            tag = "BookListRepositoryImpl",
                        )
                    }
                    .getOrNull()
                    ?.let { book -> id to book }
            }.toMap()

            // If every fetch failed, nothing more is emitted and the partial list stays the last
            // one downstream.
            if (resolved.isEmpty()) return

            resolved.values.forEach { book ->
                repository.bookDatabase.cacheCatalogBook(book)
            }

            // Merge network-resolved books in list order.
            val mergedList = bookIds.mapNotNull { bookId ->
                cachedById[bookId] ?: cachedCatalogById[bookId] ?: resolved[bookId]
            }
            // In the earlier example, if id 7 resolves, this emits the books for 3, 7 and 9.
            collector.emit(mergedList)
        }
}
