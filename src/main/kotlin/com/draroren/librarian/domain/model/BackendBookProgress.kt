/*
 * Progress snapshot for a book from one source, in milliseconds, with optional chapter index.
 */
package com.draroren.librarian.domain.model

data class BackendBookProgress(
    val bookId: Int,
    val sourceRemoteId: String,
    val lastPlayedAtMs: Long,
    val positionMs: Long,
    val durationMs: Long,
    val isFinished: Boolean,
    val currentChapterIndex: Int?
)
