package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.repository.BookRepository

import io.github.aakira.napier.Napier

/**
 * Best-effort delete of a bookmark on the server; a failure is only logged.
 */
internal suspend fun deleteBookmarkOnServer(
    repository: BookRepository,
    bookmarkId: String,
) {
    // runCatching catches any Throwable, so callers never see an error; only its message is
    // logged, without the stack trace.
    repository
        .runCatching { deleteBookmark(bookmarkId) }
        .onFailure { error ->
            Napier.w(
                "Failed to delete bookmark on server: ${error.message}",
                tag = "BookRepository",
            )
        }
}
