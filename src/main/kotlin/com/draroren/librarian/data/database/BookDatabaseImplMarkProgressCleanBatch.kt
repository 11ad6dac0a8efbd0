/*
 * Marks progress clean for every listed book id; an empty list does nothing.
 */
package com.draroren.librarian.data.database

internal class BookDatabaseImplMarkProgressCleanBatch(
    private val impl: BookDatabaseImpl,
    private val bookIds: List<Int>
) {
    suspend operator fun invoke() {
        if (bookIds.isEmpty()) return
        // One transaction groups every per-book update.
        impl.database.transaction {
            bookIds.forEach { bookId -> impl.database.bookQueries.markProgressClean(bookId.toLong()) }
        }
    }
}
