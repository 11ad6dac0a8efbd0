package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val bookRepository: BookRepository,
    private val playerStateManager: PlayerStateManager,
    private val analyticsService: AnalyticsService? = null
) : ViewModel(), PlayerCommandHandler {

    // Progress tracking state
    private var lastSavedProgressPositionMs: Long = -1L
    private var lastSavedProgressState: PlaybackState? = null
    private var lastTrackedBookId: Int? = null
    private var lastFinishEventBookId: Int? = null
    private var isRestoringProgress: Boolean = false

    // Debounce progress persistence writes.
    private var progressSaveJob: Job? = null
    private suspend fun persistPlaybackProgressIfNeeded(info: PlaybackInfo) {
        if (isRestoringProgress) return

        // Skip saving while the sleep timer is fading out
        val timerState = audioPlayer.sleepTimer.timerState.value
        if (timerState.isFadingOut) return

        val book = info.book ?: return

        val state = info.state
        val position = info.totalBookPositionMs

        // Nothing to save at position zero
        if (position == 0L) {
             return
        }

        // Reset tracking when book changes
        if (lastTrackedBookId != book.id) {
            // Clearing the saved state forces the first update for a new book to write.
            resetProgressTracking(book.id)
        }

        // Save last played book via PlayerStateManager
        try {
            // A failure here is logged and swallowed so the progress write below still runs.
            playerStateManager.saveLastPlayedBook(book, position)
        } catch (e: Exception) {
            Napier.e("Failed to save to PlayerStateManager: ${e.message}", tag = "PlayerVM-Save")
        }

        // Determine if book is finished
        val isCurrentTrackFinished = info.durationMs > 0 && position >= info.durationMs - 2000
        // Anything within the last 2000 ms counts as finished. A 3600000 ms book is finished from
        // 3598000 ms.
        val isTotalFinished = info.totalBookDurationMs > 0 && info.totalBookPositionMs >= info.totalBookDurationMs - 2000
        val isFinished = isCurrentTrackFinished || isTotalFinished

        // Log book end if finished
        // Guard with lastFinishEventBookId to prevent duplicate events
        if (isFinished) {
            // A finish is logged once per book until the guard below is cleared.
            val shouldLogFinish = lastFinishEventBookId == null || lastFinishEventBookId != book.id

            if (shouldLogFinish && !book.isFinished) {


                addHistoryEvent(
                    HistoryEventType.SEEK_FORWARD,
                    extra = mapOf("type" to "book_end", "source" to "auto"),
                    positionMs = info.totalBookPositionMs
                )

                analyticsService?.logEvent(
                    "finish_book",
                    mapOf("book_title" to book.title.ifBlank { "unknown" })
                )

                lastFinishEventBookId = book.id
                viewModelScope.launch(Dispatchers.Default) {
                    getEventSyncManager()?.queueBookFinish(
                        book.id,
                        position,
                        book.contentPath,
                        book
                    )
                }

                // Gather completion summary metrics
                gatherCompletionSummary(book.id)
            }
        }

        // Moving back out of the finish window clears the guard, so finishing the same book again
        // logs again.
        if (!isFinished && lastFinishEventBookId == book.id) {
            lastFinishEventBookId = null
        }

        val markAsFinished = isFinished

        // Update database only if needed
        val hasStateChanged = lastSavedProgressState == null ||
                state != lastSavedProgressState ||
                abs(position - lastSavedProgressPositionMs) >= 3000
        // A database write happens when the finished flag differs from the book's stored flag, the
        // playback state changed, or the position moved at least 3000 ms. For example, with 60000
        // last saved, 62500 is skipped and 63000 is written.
        if (markAsFinished != book.isFinished || hasStateChanged) {
            try {
                bookRepository.updateProgress(
                    bookId = book.id,
                    positionMs = position,
                    lastPlayedAt = null,
                    markAsFinished = markAsFinished
                )
                // These only advance after a successful write, so a failed write is retried on the
                // next call.
                lastSavedProgressPositionMs = position
                lastSavedProgressState = state
            } catch (e: Exception) {
                Napier.e("Failed to save progress: ${e.message}", e, tag = "PlayerViewModel")
            }
        }
    }

    private fun resetProgressTracking(bookId: Int) {
        if (lastTrackedBookId != bookId || lastSavedProgressState == null) {

            lastTrackedBookId = bookId
            // -1 marks that nothing has been saved for this book yet.
            lastSavedProgressPositionMs = -1L
            lastSavedProgressState = null
        }
    }

    private fun saveCurrentProgressAsync(force: Boolean = false) {
        if (isRestoringProgress) return
        val timerState = audioPlayer.sleepTimer.timerState.value
        // force still saves while the sleep timer is fading out.
        if (timerState.isFadingOut && !force) return

        // Only the last request within the 200 ms window reaches the repository.
        progressSaveJob?.cancel()
        progressSaveJob = viewModelScope.launch {
            // Tiny delay coalesces bursts of save requests.
            delay(200)
            saveCurrentProgressSnapshot(force)
        }
    }

    /**
     * Writes the current playback position to the repository.
     */
    private suspend fun saveCurrentProgressSnapshot(force: Boolean = false) {
        if (isRestoringProgress) return
        val timerState = audioPlayer.sleepTimer.timerState.value
        if (timerState.isFadingOut && !force) return

        val info = audioPlayer.playbackInfo.value
        val book = info.book ?: return
        try {
            // This never marks a book finished; only persistPlaybackProgressIfNeeded decides that.
            bookRepository.updateProgress(
                bookId = book.id,
                positionMs = info.totalBookPositionMs,
                lastPlayedAt = null,
                markAsFinished = false
            )
            lastSavedProgressPositionMs = info.totalBookPositionMs
            lastSavedProgressState = info.state
        } catch (e: Exception) {
            Napier.w("Failed to save snapshot: ${e.message}", tag = "PlayerViewModel")
        }
    }
}
