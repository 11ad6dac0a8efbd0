/*
 * Applies one book record received from the server to the local database and reports the outcome
 * as a Result. run first checks that the book's content path exists on disk and leaves the local
 * entry untouched when the path is known to be missing. Otherwise it looks up entries by id and by
 * path, lets the repository choose the canonical one and merge the server data onto it, then
 * upserts the merged book and marks its metadata dirty. Matching entries other than the kept one
 * are deleted last, and any exception is logged and returned as a failure.
 */
package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

class BookUpdateFromServer(
    private val serverBook: Book,
    private val repository: BookRepositoryImpl,
) {
    suspend fun run(): Result<Unit> {
        return try {
            // A blank path counts as no path, so both the disk check and the lookup by path are
            // skipped.
            val contentPath = serverBook.contentPath?.takeIf { it.isNotBlank() }
            val contentPathStatus = contentPath?.let { contentPathExists(it) }
            Napier.d(
                "updateFromServer: serverId=${serverBook.id}, contentPath=${serverBook.contentPath}, exists=${contentPathStatus}",
                tag = "BookRepository",
            )

            // A null status means there was no path to check, and the update goes ahead; a missing
            // file or a failed check stops it with success.
            if (contentPathStatus == false) {
                Napier.w(
                    "Skipping updateFromServer for ${serverBook.id} - missing contentPath on disk: ${serverBook.contentPath}; keeping existing entry",
                    tag = "BookRepository",
                )
                return Result.success(Unit)
            }

            val existingById = repository.database.getBookById(serverBook.id)
            val existingByPath = contentPath?.let { repository.database.getBookByPath(it) }
            val canonical = repository.selectCanonicalBook(existingById, existingByPath)
            // Entries matched by id or path that are not the canonical one get removed after the upsert.
            val duplicateIdsToRemove =
                buildList {
                    // Example: the id matches entry 5, the path matches entry 9 and canonical is
                    // 9, so 5 is queued for deletion.
                    if (existingById != null && canonical != null && existingById.id != canonical.id) {
                        add(existingById.id)
                    }
                    if (existingByPath != null && canonical != null && existingByPath.id != canonical.id) {
                        add(existingByPath.id)
                    }
                }

            // If no canonical is chosen, the entry found by id is used; with neither, the server
            // book is stored as is.
            val base = canonical ?: existingById
            val merged = if (base != null) repository.mergeBooks(base, serverBook) else serverBook
            Napier.d(
                "updateFromServer: serverId=${serverBook.id}, canonicalId=${canonical?.id}, mergedId=${merged.id}, contentPath=${merged.contentPath}",
                tag = "BookRepository",
            )

            repository.database.upsert(merged)
            repository.markMetadataDirty(merged.id)

            // Both lookups can return the same entry, so ids are deduplicated, and the id that was
            // just upserted is never deleted.
            duplicateIdsToRemove.distinct().forEach { duplicateId ->
                if (duplicateId != merged.id) {
                    Napier.d(
                        "Removing duplicate book entry id=$duplicateId for contentPath=${merged.contentPath}",
                        tag = "BookRepository",
                    )
                    repository.database.delete(duplicateId)
                }
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update book ${serverBook.id} from server", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

    private suspend fun contentPathExists(path: String): Boolean =
        runCatching { repository.fileOperations.exists(path) }
            .getOrElse {
                Napier.e(
                    "Failed to verify contentPath $path for serverId=${serverBook.id}",
                    it,
                    tag = "BookRepository",
                )
                false
            }
}
