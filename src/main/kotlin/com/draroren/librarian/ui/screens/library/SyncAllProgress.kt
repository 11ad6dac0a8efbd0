/*
 * Pushes locally changed reading progress to the server on a manual trigger and reflects the run
 * in the library UI state. It sets isSyncingProgress, fetches up to 100 dirty books and sends them
 * in one syncReadingProgress call. It marks each book clean only when that call succeeds. A failed
 * result or a thrown exception sets a "Sync failed" error message instead.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlin.time.Instant

internal suspend fun LibraryViewModel.syncAllProgress() {
    try {
        Napier.i("Manual trigger: Syncing all dirty progress", tag = "LibraryViewModel")

        _uiState.value = _uiState.value.copy(
            isSyncingProgress = true,
        )
        // Books beyond the first 100 stay dirty until a later call.
        val dirtyBooks = remoteBookRepository.getDirtyProgressBooks(limit = 100)
        if (dirtyBooks.isEmpty()) {
            Napier.i("No dirty progress to sync", tag = "LibraryViewModel")
            _uiState.value = _uiState.value.copy(
                isSyncingProgress = false,
            )
            return
        }

        val items = dirtyBooks.map { book ->
            SyncProgressItem(
                bookId = book.apiId ?: book.id,
                title = book.title,
                author = book.author,
                positionMs = book.positionMs,
                progressPercentage = book.progressPercentage,
                lastUpdated = Instant.fromEpochMilliseconds(
                    PlatformTime.currentTimeMillis(),
                ).toString(),
            )
        }

        val result = remoteBookRepository.syncReadingProgress(items)

        if (result.isSuccess) {
            Napier.i("Successfully synced ${items.size} books", tag = "LibraryViewModel")
            dirtyBooks.forEach { book ->
                remoteBookRepository.markProgressClean(book.id)
            }
        } else {
            val errorMsg = UserErrors.message(result.exceptionOrNull())
            Napier.e("Failed to sync all progress: $errorMsg", tag = "LibraryViewModel")
            _uiState.value = _uiState.value.copy(
                error = "Sync failed: $errorMsg",
                isSyncingProgress = false,
            )
            return
        }
    } catch (e: Exception) {
        Napier.e("Error during global sync: ${e.message}", e, tag = "LibraryViewModel")
        _uiState.value = _uiState.value.copy(
            error = "Sync failed: ${UserErrors.message(e)}",
        )
    } finally {
        // Runs on every path, including the early returns, so the flag never stays set.
        _uiState.value = _uiState.value.copy(isSyncingProgress = false)
    }
}
