package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the Player screen.
 */
class PlayerViewModel(
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val playQueueRepository: PlayQueueRepository?
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    // Track last auto-download trigger to prevent spam
    private var lastAutoDownloadBookId: Int? = null

    // Prevent repeated continuation prompts/auto-advances for the same finished book
    private var lastFinishedBookId: Int? = null

    private suspend fun checkSeriesAutoDownloadAndContinuation(playbackInfo: PlaybackInfo) {
        val book = playbackInfo.book ?: return
        // Whole percent, truncated: 45000 of 60000 ms gives 75. A zero or negative duration counts
        // as 0 so it never divides by zero.
        val bookProgress = if (playbackInfo.durationMs > 0) {
            ((playbackInfo.totalBookPositionMs.toFloat() / playbackInfo.durationMs.toFloat()) * 100).toInt()
        } else {
            0
        }

        // 1. Series Auto-Download (at 75%)
        val settings = settingsManager.settings.first()
        if (book.seriesId != null && settings.autoDownloadNextInSeries && bookProgress >= 75) {
            if (lastAutoDownloadBookId != book.id) {
                // Recorded before the download starts, so later progress updates past 75% for the
                // same book trigger it only once.
                lastAutoDownloadBookId = book.id
                triggerAutoDownloadNextInSeries(book)
            }
        }

        // 2. Series Continuation (at finish)
        val isFinished = playbackInfo.durationMs > 0 &&
            playbackInfo.totalBookPositionMs >= playbackInfo.durationMs - 2000

        // Reset the sticky finish guard when we start listening to a different book,
        // or when this book's position rewinds well away from its end (user replay).
        if (lastFinishedBookId != null && lastFinishedBookId != book.id) {
            lastFinishedBookId = null
        } else if (!isFinished && lastFinishedBookId == book.id && playbackInfo.durationMs > 0 &&
            playbackInfo.totalBookPositionMs > 0 &&
            playbackInfo.totalBookPositionMs < playbackInfo.durationMs - 10000) {
            // Between 10 s and 2 s before the end the guard stays set, so small seeks near the end
            // don't fire the prompt or advance again.
            lastFinishedBookId = null
        }

        if (isFinished && !_uiState.value.showContinueSeriesPrompt && lastFinishedBookId != book.id) {
            // Set before the queue lookup suspends, so the same finished book is handled once.
            lastFinishedBookId = book.id

            // Check whether there is a next book in the play queue.
            val movedToNextInQueue = autoPlayNextQueueBook(book)

            // A queue advance takes priority over series continuation.
            if (movedToNextInQueue) return

            // If no next book in queue, check if we should auto-advance (series)
            prepareSeriesContinuation(book)
        }
    }

    private suspend fun autoPlayNextQueueBook(completedBook: Book): Boolean {
        val repo = playQueueRepository ?: return false
        val queue = try {
            repo.getActiveQueue()
        } catch (e: Exception) {
            // A failed queue lookup is treated as having no queue.
            null
        } ?: return false

        val queueBookId = queue.currentBookId ?: return false
        // The queue may hold either the local id or the API id.
        val completedMatchesQueue = completedBook.id == queueBookId || completedBook.apiId == queueBookId
        if (!completedMatchesQueue || !queue.hasNext) return false

        val advancedQueue = queue.moveToNext() ?: return false
        val nextQueueBookId = advancedQueue.currentBookId ?: return false

        // The queue is still saved past a remote entry, but nothing is loaded, and false lets
        // series continuation run instead.
        if (advancedQueue.isRemoteBook(nextQueueBookId)) {
            repo.updateQueue(advancedQueue)
            Napier.i("Queue advanced past unplayable remote entry $nextQueueBookId", tag = "PlayerVM")
            return false
        }

        repo.updateQueue(advancedQueue)
        Napier.i("Queue auto-advancing to book $nextQueueBookId", tag = "PlayerVM")
        loadBookById(nextQueueBookId)
        return true
    }

    /**
     * Trigger automatic download of the next book in series.
     * Runs in the background.
     */
    private fun triggerAutoDownloadNextInSeries(currentBook: Book) {
        // Errors here are only logged; playback is unaffected.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val nextBook = findNextBookInSeries(currentBook)
                if (nextBook != null) {
                    if (nextBook.isDownloaded) return@launch // Already downloaded
                    
                    Napier.i("Auto-downloading next book in series: ${nextBook.title}", tag = "PlayerVM")
                    downloadManager.startDownload(nextBook)
                }
            } catch (e: Exception) {
                Napier.e("Failed to auto-download next book: ${e.message}", tag = "PlayerVM")
            }
        }
    }
}
