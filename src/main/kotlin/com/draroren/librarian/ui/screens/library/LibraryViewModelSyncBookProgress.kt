/*
 * Pushes one book's reading position and percentage to the server as a single-item sync batch, and
 * clears the local dirty mark only when the server accepts it. A failed result is shown to the
 * user through syncError, while a thrown exception is only logged.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Sync book reading progress to server.
 */
@OptIn(ExperimentalTime::class)
internal suspend fun LibraryViewModel.syncBookProgress(book: Book) {
    try {
        val apiId = book.apiId
        // A book without a server id gets a syncError message and returns before any network call.
        if (apiId == null) {
            _uiState.value = _uiState.value.copy(syncError = "Cannot sync progress: Book not matched with server")
            return // Book not matched with server, skip
        }
        Napier.i("Syncing progress for ${book.title}", tag = "LibraryViewModel")

        // lastUpdated is the current time as an ISO-8601 string from Instant.toString().
        val progressItem = SyncProgressItem(
            bookId = book.apiId ?: book.id,
            title = book.title,
            author = book.author,
            positionMs = book.positionMs,
            progressPercentage = book.progressPercentage,
            lastUpdated = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toString()
        )
        val result = remoteBookRepository.syncReadingProgress(listOf(progressItem))
        // The dirty flag is cleared by the local book.id, not the server id.
        if (result.isSuccess) {
            Napier.i("Successfully synced progress for ${book.title}", tag = "LibraryViewModel")
            // Mark progress as synced (clear dirty flag)
            remoteBookRepository.markProgressClean(book.id)
        } else {
            val message = UserErrors.message(result.exceptionOrNull())
            Napier.e("Failed to sync progress for ${book.title}: $message", tag = "LibraryViewModel")
            _uiState.value = _uiState.value.copy(syncError = "Failed to sync progress: $message")
        }
    } catch (e: Exception) {
        // A thrown exception leaves syncError unchanged, so the user sees no message.
        Napier.e("Error syncing progress: ${e.message}", throwable = e, tag = "LibraryViewModel")
    }
}
