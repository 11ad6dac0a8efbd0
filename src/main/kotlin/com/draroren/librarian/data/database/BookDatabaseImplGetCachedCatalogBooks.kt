package com.draroren.librarian.data.database

import com.draroren.librarian.domain.model.Book

/**
 * Loads cached catalog books by id in one query; rows whose JSON
 * cannot be decoded are skipped.
 */
internal class BookDatabaseImplGetCachedCatalogBooks(
    private val impl: BookDatabaseImpl,
    private val ids: List<Int>
) {
    suspend operator fun invoke(): List<Book> {
        // No ids means no query runs.
        if (ids.isEmpty()) return emptyList()
        // Ids with no cached row are simply absent, so the result can be shorter than ids.
        return impl.database.browseQueries
            .selectCachedBooksByIds(ids.map { it.toLong() })
            .executeAsList()
            .mapNotNull { row ->
                runCatching {
                    impl.json.decodeFromString(Book.serializer(), row.book_json)
                }.getOrNull()
            }
    }
}
