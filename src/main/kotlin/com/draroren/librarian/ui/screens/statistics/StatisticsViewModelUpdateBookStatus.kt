/*
 * Marks a book finished or unfinished from the statistics screen: it writes local progress, queues
 * a sync event, drops the entry from the in-progress list at once and then reloads statistics. A
 * failed local write or a failed event queue is logged and does not stop the later steps.
 */
package com.draroren.librarian.ui.screens.statistics

import io.github.aakira.napier.Napier

internal suspend fun StatisticsViewModel.updateBookStatus(
    finished: Boolean,
    bookProgress: BookProgressWithBook
) {
    // Finished moves to the full duration; unfinished resets the position to 0.
    val targetPosition = if (finished) bookProgress.progress.durationMs else 0L

    if (bookProgress.localBookId > 0) {
        try {
            localBookRepository.updateProgress(
                bookProgress.localBookId,
                targetPosition,
                null,
                finished
            )
        } catch (e: Exception) {
            Napier.w("Failed to update local book progress", e, tag = "StatisticsViewModel")
        }
    }

    // Falls back to the local id when there is no remote id.
    val bookId = bookProgress.remoteBookId ?: bookProgress.localBookId
    try {
        if (finished) {
            eventSyncManager.queueBookFinish(bookId, targetPosition)
        } else {
            eventSyncManager.queueBookUnmarkComplete(bookId)
        }
    } catch (e: Exception) {
        Napier.w("Failed to queue event for updateBookStatus", e, tag = "StatisticsViewModel")
    }

    // Drop the entry now by matching positive local id or matching non-null remote id; refresh() reloads after.
    val updated = _uiState.value.booksInProgress.filterNot {
        (bookProgress.localBookId > 0 && it.localBookId == bookProgress.localBookId) ||
            (it.remoteBookId != null && it.remoteBookId == bookProgress.remoteBookId)
    }
    _uiState.value = _uiState.value.copy(booksInProgress = updated)

    refresh()
}
