package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.local.LibraryDuplicateMerger
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
    private val duplicateMerger: LibraryDuplicateMerger
) : BookRepository {

    companion object {
        private const val TAG = "BookRepository"
    }

    /**
     * Per-book refresh failures and sync failures are only logged, so the result stays success;
     * only an exception that escapes the loop returns failure.
     */
    override suspend fun validateBooks(): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            Napier.d("Validating all books (incremental: detect new, deleted, and changed)", tag = TAG)
            val localBooks = database.getLocalBooks()
            Napier.d("Found ${localBooks.size} local books to validate", tag = TAG)

            var repaired = 0
            var rescanned = 0
            var markedMissing = 0
            var newBooksAdded = 0
            // One timestamp is shared by every book stamped in this run.
            val now = PlatformTime.currentTimeMillis()

            val canValidate = fileOperations.canValidatePaths()
            val libraryRoot = fileOperations.getLibraryRoot()

            // First pass: merge duplicates
            duplicateMerger.merge(libraryRoot)

            // Re-fetch the books after merging to ensure we have an up-to-date list
            val booksToValidate = database.getLocalBooks()

            // Validate and repair existing books
            for (book in booksToValidate) {
                // Null paths are passed through orEmpty; pathsChanged compares the normalized
                // values with the stored, possibly null, fields.
                val originalContentPath = book.contentPath.orEmpty()

                val resolvedContentPath = normalizeContentPath(originalContentPath)
                val cleanedCoverPath = normalizeLocalCoverPath(book.localCoverPath)
                val pathsChanged =
                    resolvedContentPath != book.contentPath || cleanedCoverPath != book.localCoverPath

                // A repair stamps lastScannedAt with now, so the mtime check below rescans this
                // book only if its directory mtime is later than now.
                val workingBook = if (pathsChanged) {
                    val updated = book.copy(
                        contentPath = resolvedContentPath,
                        localCoverPath = cleanedCoverPath,
                        lastScannedAt = now
                    )
                    database.upsert(updated)
                    markMetadataDirty(updated.id)
                    repaired++
                    updated
                } else {
                    book
                }

                val contentPath = workingBook.contentPath
                if (contentPath.isNullOrBlank()) {
                    continue
                }

                // Filesystem checks are skipped on platforms where paths can't be validated.
                if (!canValidate) {
                    continue
                }

                // If the existence check throws, the book is treated as missing and may be marked
                // not downloaded.
                val targetExists = runCatching {
                    fileOperations.exists(contentPath)
                }.getOrDefault(false)

                if (!targetExists) {
                    if (workingBook.isDownloaded) {
                        Napier.i(
                            "Book ${workingBook.id} (${workingBook.title}) directory no longer exists at '$contentPath'; marking as not downloaded",
                            tag = TAG
                        )
                        val updated = workingBook.copy(
                            isDownloaded = false,
                            lastScannedAt = now
                        )
                        database.upsert(updated)
                        markedMissing++
                    }
                    continue
                }

                // Refresh metadata if the directory changed since the last scan,
                // or if the book was never scanned and has no cover yet.
                val lastScanned = workingBook.lastScannedAt ?: 0L
                // If the mtime can't be read it becomes 0, so only the no-cover rule below can
                // trigger a rescan.
                val dirMtime = runCatching {
                    fileOperations.getLastModified(contentPath)
                }.getOrNull() ?: 0L

                // With lastScannedAt null (taken as 0), any positive mtime triggers a rescan. With
                // lastScannedAt 500 and mtime 400, only a blank cover on a never-scanned book
                // would.
                val needsRescan =
                    (dirMtime > lastScanned) ||
                            (workingBook.localCoverPath.isNullOrBlank() && lastScanned == 0L)

                if (needsRescan) {
                    Napier.i(
                        "Detected filesystem changes for book ${workingBook.id} (${workingBook.title}); lastScannedAt=$lastScanned, dirLastModified=$dirMtime. Refreshing metadata.",
                        tag = TAG
                    )

                    // A failed refresh is logged and not counted, and the loop continues with the
                    // next book.
                    runCatching {
                        refreshMetadata(workingBook.id, contentPath)
                    }.onSuccess {
                        rescanned++
                    }.onFailure { failure ->
                        Napier.w(
                            "Failed to refresh metadata for changed book ${workingBook.id}",
                            failure,
                            tag = TAG
                        )
                    }
                }
            }

            // A failed syncLibrary counts as zero new books and doesn't fail validation.
            val scanSucceeded = if (canValidate) {
                syncLibrary().fold(
                    onSuccess = { ids ->
                        ids.size
                    },
                    onFailure = {
                        0
                    }
                )
            } else {
                0
            }
            newBooksAdded += scanSucceeded

            Napier.i(
                "Validation complete. Repaired $repaired, rescanned $rescanned, marked missing $markedMissing, added $newBooksAdded new books",
                tag = TAG
            )
            Result.success(Unit)

        } catch (e: Exception) {
            Napier.e("Failed to validate books", e, tag = TAG)
            Result.failure(e)
        }
    }

}
