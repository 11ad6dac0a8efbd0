package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Only bookId lacks a default, so payloads missing any other field still decode.
 */
@Serializable
data class BookStats(
    val version: Int = 1,
    val bookId: Int,
    val startedAtEpochMs: Long? = null,
    val lastProgressAtEpochMs: Long? = null,
    val finishedAtEpochMs: Long? = null,
    val lastPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isFinished: Boolean = false,
    val completionCount: Int = 0,
)

/// Derive a [BookStats] envelope for the sync writer:
///   - a book with no progress (null `lastPlayedAt`) yields no stats.
///   - otherwise `lastProgressAtEpochMs` is the last time playback was
///     recorded, and `finishedAtEpochMs` is set to that same value whenever
///     the book is marked finished.
///   - `startedAtEpochMs` is left unset.
fun Book.toSyncBookStats(): BookStats? {
    val lastPlayed = lastPlayedAt ?: return null
    // completionCount keeps its default 0 even for finished books. For example, a finished book
    // last played at 5000 gets 5000 for both timestamps.
    return BookStats(
        bookId = id,
        lastProgressAtEpochMs = lastPlayed,
        finishedAtEpochMs = if (isFinished) lastPlayed else null,
        lastPositionMs = positionMs,
        durationMs = durationMs,
        isFinished = isFinished,
    )
}

/// Converts this app's library (rows whose `backendId` matches the given
/// backend) into the cross-device reconciliation input shape. Books without
/// a `sourceRemoteId` are skipped; a missing `lastPlayedAt` becomes 0.
fun List<Book>.toBackendBookProgress(backendId: String): List<BackendBookProgress> =
    filter { it.backendId == backendId }.mapNotNull { book ->
        val remoteId = book.sourceRemoteId ?: return@mapNotNull null
        // Unplayed books stay in this list with timestamp 0, whereas toSyncBookStats drops them.
        BackendBookProgress(
            bookId = book.id,
            sourceRemoteId = remoteId,
            lastPlayedAtMs = book.lastPlayedAt ?: 0L,
            positionMs = book.positionMs,
            durationMs = book.durationMs,
            isFinished = book.isFinished,
            currentChapterIndex = book.currentChapterIndex,
        )
    }
