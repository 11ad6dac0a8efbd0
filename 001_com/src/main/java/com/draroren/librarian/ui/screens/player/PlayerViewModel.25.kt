package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.player.PlayerStateManager
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds player UI state in _uiState and handles player commands through PlayerCommandHandler.
 */
class PlayerViewModel(
    private val playerStateManager: PlayerStateManager
) : ViewModel(), PlayerCommandHandler {
    private val _uiState: MutableStateFlow<PlayerUiState> = MutableStateFlow(PlayerUiState())

    private var sleepTimerJob: Job? = null

    override fun onCleared() {
        Napier.i("🔴 onCleared() called - ViewModel being destroyed", tag = "PlayerVM-Lifecycle")

        sleepTimerJob?.cancel()
        stopHighSpeedSeeking()
        endCurrentSession()

        viewModelScope.launch {
            val state = _uiState.value
            val book = state.playbackInfo.book
            val totalPosition = state.playbackInfo.totalBookPositionMs

            if (book != null) {
                try {
                    // A zero position is only flagged in the log; it is still saved below.
                    if (totalPosition == 0L) {
                        Napier.e(
                            "⚠️ CLEANUP ATTEMPTING TO SAVE 0ms! Book='${book.title}', State=${state.playbackInfo.state}, CurrentFilePos=${state.playbackInfo.currentPositionMs}ms",
                            tag = "PlayerVM-Cleanup"
                        )
                    }
                    Napier.i("💾 CLEANUP SAVE: Book='${book.title}', BookID=${book.id}, TotalPos=${totalPosition}ms, Path=${book.contentPath}", tag = "PlayerVM-Cleanup")
                    // A failed save is logged and swallowed so cleanup finishes.
                    playerStateManager.saveLastPlayedBook(book, totalPosition)
                    Napier.i("✅ CLEANUP SAVE SUCCESS: ${book.title} at ${totalPosition}ms", tag = "PlayerVM-Cleanup")
                } catch (e: Exception) {
                    Napier.e("❌ CLEANUP SAVE FAILED: ${e.message}", e, tag = "PlayerVM-Cleanup")
                }
            } else {
                Napier.w("⚠️ No book loaded during cleanup - nothing to save", tag = "PlayerVM-Cleanup")
            }
            // The shared audio player is left running so media controls keep working.
            Napier.d("PlayerViewModel cleanup complete; leaving shared audio player alive for media controls", tag = "PlayerVM-Lifecycle")
        }
        super.onCleared()
    }

    /**
     * Load history events for the current book from the repository.
     * Sets isLoadingHistory=true while fetching when showSpinner is set, then populates historyEvents.
     */
    internal fun loadHistoryEvents(showSpinner: Boolean = true) {
        // With no book loaded, the loading flag is cleared so a spinner can't stay on, and nothing
        // is fetched.
        val book = _uiState.value.playbackInfo.book ?: run {
            _uiState.update { it.copy(isLoadingHistory = false) }
            return
        }
        // Only show the loading spinner when explicitly requested.
        if (showSpinner) {
            _uiState.update { it.copy(isLoadingHistory = true) }
        }
        // Runs off the main thread; update on MutableStateFlow is atomic, so writing state from
        // here is allowed.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // After 3 s, or if the fetch yields null, this falls back to the book currently in
                // state, which may differ from the one requested.
                val freshBook = withTimeoutOrNull(3_000) {
                    repoGetFreshBook(book)
                } ?: (_uiState.value.playbackInfo.book)
                val events = freshBook?.listeningHistory ?: emptyList()
                _uiState.update { it.copy(historyEvents = events, isLoadingHistory = false) }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine still stops when the scope is
                // cancelled.
                if (e is CancellationException) throw e
                Napier.e("loadHistoryEvents failed: ${e.message}", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Remove a single day's worth of listening history for the given date label.
     */
    fun deleteHistoryForDate(dateLabel: String) {
        // Does nothing when no book is loaded.
        val book = _uiState.value.playbackInfo.book ?: return
        viewModelScope.launch(Dispatchers.Default) {
            repoRemoveHistoryForDate(book, dateLabel)
        }
    }
}
