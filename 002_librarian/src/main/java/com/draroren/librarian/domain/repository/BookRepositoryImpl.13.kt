package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations
) : BookRepository {

    // Internal state for sync progress (book metadata sync, not downloads)
    private val _syncProgress = MutableStateFlow(SyncProgress())

    companion object {
        private const val TAG = "BookRepository"
    }

    /**
     * Refresh metadata for ALL downloaded books.
     */
    override suspend fun syncAllBooks(): Result<Unit> = withContext(Dispatchers.Default) {
        try {
            Napier.i("Syncing all books", tag = TAG)

            // An empty list skips the loop, goes straight to 0/0 complete and returns success.
            val books = database.getLocalBooks()
            val total = books.size
            var successCount = 0
            var failureCount = 0
            var skippedCount = 0
            var removedCount = 0
            val startTime = PlatformTime.currentTimeMillis()

            Napier.i("Found $total downloaded books to sync", tag = TAG)

            // Initialize progress
            _syncProgress.value = SyncProgress(
                current = 0,
                total = total,
                isComplete = false,
                startTimeMillis = startTime
            )

            // Every branch advances current to index + 1. With 3 books (one missing file, one null
            // path), progress still ends at 3/3.
            books.forEachIndexed { index, book ->
                // If the recorded download file is missing, keep the book entry
                // and just record it as missing. Do not clear/delete or rescan.
                val contentPath = book.contentPath
                if (contentPath != null) {
                    // A check that throws is treated the same as a missing file, so that book is
                    // counted in removedCount rather than failureCount.
                    val stillExists = runCatching { fileOperations.exists(contentPath) }.getOrDefault(false)
                    if (!stillExists) {
                        Napier.w("Detected missing contentPath for book ${book.id} (${book.title}): $contentPath; keeping entry and skipping rescan", tag = TAG)
                        // Nothing is deleted here. removedCount only counts books whose recorded
                        // file is gone.
                        removedCount++
                        _syncProgress.value = SyncProgress(
                            current = index + 1,
                            total = total,
                            isComplete = false,
                            startTimeMillis = startTime
                        )
                        // The early return skips the shared progress update below, which is why
                        // progress is set just above it.
                        return@forEachIndexed
                    }
                }

                if (contentPath == null) {
                    Napier.w("Skipping book ${book.id} (${book.title}) - no contentPath", tag = TAG)
                    skippedCount++
                } else {
                    Napier.d("Syncing book ${index + 1}/$total: id=${book.id}, title=${book.title}, contentPath=$contentPath", tag = TAG)
                    // A failed Result and a thrown exception each count as one failure, and the
                    // loop carries on with the next book.
                    try {
                        val result = refreshMetadata(book.id, contentPath)
                        if (result.isSuccess) {
                            successCount++
                        } else {
                            failureCount++
                        }
                    } catch (e: Exception) {
                        Napier.w("Failed to sync book ${book.id}", e, tag = TAG)
                        failureCount++
                    }
                }

                // Update progress
                _syncProgress.value = SyncProgress(
                    current = index + 1,
                    total = total,
                    isComplete = false,
                    startTimeMillis = startTime
                )
            }

            // Mark as complete
            _syncProgress.value = SyncProgress(
                current = total,
                total = total,
                isComplete = true,
                startTimeMillis = startTime
            )

            Napier.i(
                "Sync complete: $successCount succeeded, $failureCount failed, $skippedCount skipped (no contentPath), $removedCount removed (missing files)",
                tag = TAG
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to sync all books", e, tag = TAG)
            // Observers still see isComplete, but with total 0 and startTimeMillis 0, so this
            // differs from a normal finish.
            _syncProgress.value = SyncProgress(
                current = 0,
                total = 0,
                isComplete = true,
                startTimeMillis = 0L
            )
            Result.failure(e)
        }
    }
}
