package com.draroren.librarian.domain.model

/**
 * Sets of finished book ids. A book is matched by its API id when it has one,
 * otherwise by its local id.
 */
data class FinishedBookKeys(
    val localIds: Set<Int> = emptySet(),
    val apiIds: Set<Int> = emptySet(),
) {
    operator fun contains(book: Book): Boolean {
        if (book.hasFinishedListening) return true
        // A book with an API id is never matched by local id, even when that id is in localIds.
        return book.apiId?.let { it in apiIds } ?: (book.id in localIds)
    }
}

/** Finished flag, finished status, or at least 99% progress. */
val Book.hasFinishedListening: Boolean
    get() = isFinished || status == BookStatus.Finished || progressPercentage >= 99f
