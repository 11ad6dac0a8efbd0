package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Looks up each local book on the server by its ID, in parallel batches of 8.
 * A matched book is returned as a copy carrying the server book ID in apiId.
 *
 * Local books without a server match (any exception from the lookup) are returned unchanged.
 */
internal suspend fun BookRepositoryImpl.batchFetchUpdatedBooks(
    books: List<Book>,
    remoteRepo: BookRepository,
): List<Book> = coroutineScope {
    // Batches run one after another, so at most 8 lookups are in flight. For example, 20 books
    // make batches of 8, 8 and 4. The output keeps the input order.
    books.chunked(8).flatMap { batch ->
        batch.map { localBook ->
            async {
                // Catching here keeps one failed lookup from cancelling the rest of the batch.
                try {
                    val remoteBook: BookDto = remoteRepo.getBookById(localBook.id)
                    Napier.d("batchFetchMetadata: matched '${localBook.title}' via ID ${localBook.id}", tag = "BookRepository")
                    localBook.copy(
                        apiId = remoteBook.id,
                    )
                } catch (e: Exception) {
                    Napier.d("batchFetchMetadata: no server match for '${localBook.title}' (id=${localBook.id}): ${e.message}", tag = "BookRepository")
                    localBook
                }
            }
        }.awaitAll()
    }
}
