/*
 * Flips a book's read flag. It saves locally and updates the screen first, then syncs to the
 * server, where a failure is only logged.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

internal suspend fun BookDetailsViewModel.toggleRead(
    book: Book,
    newIsRead: Boolean,
    current: BookDetailsUiState.Success
) {
    // Marking read stamps finishedAt with now; marking unread clears it.
    val updated = book.copy(
        isRead = newIsRead,
        finishedAt = if (newIsRead) PlatformTime.currentTimeMillis() else null
    )
    localBookRepository.updateBookLocally(updated)
    _uiState.value = current.copy(book = updated)

    val apiId = book.apiId ?: book.id
    remoteBookRepository.markBookRead(apiId, newIsRead)
        .onFailure { Napier.w("Failed to sync read status", it, "BookDetailsViewModel") }
}
