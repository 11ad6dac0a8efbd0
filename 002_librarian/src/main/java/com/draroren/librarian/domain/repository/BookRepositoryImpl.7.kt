package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val remoteRepository: com.draroren.librarian.data.repository.BookRepository? = null
) : BookRepository {

    companion object

    override suspend fun pullBookFromServer(bookId: Int): Result<Book> {
        // With no remote repository this returns a failure instead of throwing.
        return remoteRepository?.pullBookFromServer(bookId)
            ?: Result.failure(IllegalStateException("No remote repository available"))
    }

    override suspend fun updateProgress(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean
    ): Result<Unit> = writeProgress(bookId, positionMs, currentChapterIndex, isFinished, playedAtMs = null)

    override suspend fun updateProgressFromRemote(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playedAtMs: Long
    ): Result<Unit> = writeProgress(bookId, positionMs, currentChapterIndex, isFinished, playedAtMs = playedAtMs)

    /**
     * Single progress-write routine shared by the local and the remote update paths.
     *
     * @param playedAtMs when null (local write), the current time is recorded as the
     *   last-played timestamp; when non-null (remote write) that instant is used as-is.
     */
    private suspend fun writeProgress(
        bookId: Int,
        positionMs: Long,
        currentChapterIndex: Int?,
        isFinished: Boolean,
        playedAtMs: Long?
    ): Result<Unit> = withContext(Dispatchers.Default) {
        // A missing book returns a failure before anything is written. Database exceptions are
        // logged and returned as a failure rather than thrown.
        try {
            // Get book to check duration for finish detection
            val book = database.getBookById(bookId)
                ?: return@withContext Result.failure(
                    IllegalStateException("Book $bookId not found")
                )

            // A remote write keeps the given instant. Only a local write stamps the current time.
            val lastPlayedAtMs = playedAtMs ?: PlatformTime.currentTimeMillis()

            // Auto-mark as finished once the position reaches the end of the book
            val shouldMarkFinished = isFinished ||
                    (book.durationMs > 0 && positionMs >= book.durationMs)

            // Determine status based on progress and finish state
            val newStatus = when {
                // Finished wins over Reading. With durationMs 3_600_000, a position of 3_600_000
                // or more gives Finished even when isFinished is false. A durationMs of 0 or less
                // never auto-finishes.
                shouldMarkFinished -> BookStatus.Finished
                // A position of 0 that is not finished gives NotStarted, so seeking back to the
                // start resets the status.
                positionMs > 0 -> BookStatus.Reading
                else -> BookStatus.NotStarted
            }

            // Update all progress fields using the effective isFinished flag
            database.updateProgressFields(
                bookId = bookId,
                currentPositionMs = positionMs,
                currentChapterIndex = currentChapterIndex,
                isFinished = shouldMarkFinished,
                status = newStatus.name,
                lastPlayedAtMs = lastPlayedAtMs
            )

            Result.success(Unit)
        } catch (e: Exception) {
            Napier.e("Failed to update progress for book $bookId", e, tag = "BookRepository")
            Result.failure(e)
        }
    }

}
