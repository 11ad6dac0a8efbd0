package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    internal val bookRepository: BookRepository,
    internal val playerStateManager: PlayerStateManager,
    private val downloadManager: DownloadManager
) : ViewModel(), PlayerCommandHandler {

    companion object {
        /** Time to wait after the book is loaded before seeking. */
        private const val LOAD_PREPARATION_DELAY_MS = 1000L
        
        /** Time to wait for the seek operation to complete. */
        private const val SEEK_COMPLETION_DELAY_MS = 500L
    }

    /**
     * Starts as restoring, so the UI shows the restore state before restoreLastPlayedBook is
     * called.
     */
    private val _uiState = MutableStateFlow(PlayerUiState(isRestoring = true))

    // Tracks whether a restore operation is in progress. This is separate from
    // uiState.isRestoring, which controls UI display.
    private var isRestoringProgress = false
    
    /**
     * Restore the last played book and its position from persisted state.
     *
     * The restore flow:
     * 1. Load the book
     * 2. Wait while the restore flag is still set (at most 5 seconds)
     * 3. Wait an additional second for the player to be ready
     * 4. Apply the stored position as a single seek operation
     *
     * The uiState.isRestoring flag is set at the start; it is cleared here only
     * when there is no saved book or when the restore fails.
     *
     * @return True if there was no saved book to restore, false otherwise
     */
    fun restoreLastPlayedBook(): Deferred<Boolean> = viewModelScope.async {
        _uiState.value = _uiState.value.copy(
            isRestoring = true
        )
        
        try {
            val savedState = playerStateManager.getLastPlayedBook()
            if (savedState == null) {
                // Restoration complete (no book to restore)
                _uiState.value = _uiState.value.copy(isRestoring = false)
                // True is returned only when nothing was saved.
                return@async true
            }
            
            // Fetch full book data from repository if available, otherwise use saved state
            val storedBook = try {
                bookRepository.getBook(savedState.bookId).getOrNull()
            } catch (e: Throwable) {
                // Any failure, thrown or returned, falls back to a book built from the saved
                // state, marked downloaded and pointing at the saved content path.
                null
            } ?: Book(
                savedState.bookId,
                savedState.title ?: "Unknown",
                savedState.author,
                null,
                null,
                null,
                null,
                null,
                emptyList(),
                null,
                null,
                null,
                null,
                "",
                "",
                null,
                "",
                isDownloaded = true,
                localAudioPath = savedState.contentPath
            )
            
            // Modify the book to include the saved position
            val book = storedBook.copy(
                lastPlayedPositionMs = savedState.positionMs
            )

            // Mark that a restore is in progress
            isRestoringProgress = true
            
            // Load the book
            loadBook(book)
            
            // Wait while the restore flag is set (check every 100ms, max 5 seconds)
            var waitTime = 0
            // The loop ends early only if isRestoringProgress is cleared while this coroutine is
            // suspended; otherwise it stops after 50 checks of 100 ms, that is 5000 ms.
            while (isRestoringProgress && waitTime < 5000) {
                delay(100)
                waitTime += 100
            }
            
            // Give the player extra time to be ready
            delay(LOAD_PREPARATION_DELAY_MS)
            
            // Seek to restored position
            if (savedState.positionMs > 0) {
                // The flag is raised again because the wait may have ended with it cleared, so the
                // seek always runs with it set; worst case is about 5000 + 1000 + 500 = 6500 ms
                // before this point is passed.
                isRestoringProgress = true
                audioPlayer.seekTo(savedState.positionMs)
                delay(SEEK_COMPLETION_DELAY_MS)
            }
            
            // On success uiState.isRestoring is left as it is here; only the no-book and failure
            // paths clear it.
            isRestoringProgress = false

        } catch (e: Exception) {
            Napier.e("Failed to restore last played book: ${e.message}", e, tag = "PlayerViewModel")
            _uiState.value = _uiState.value.copy(
                isRestoring = false
            )
        }
        // False is returned both after a successful restore and after a logged failure; callers
        // cannot tell them apart from this value.
        false
    }

    
    /**
     * Retry loading the last loaded book.
     *
     * Uses [PlayerUiState.lastLoadedBook] as the target book. If there is none,
     * a non-recoverable warning is shown instead.
     */
    fun retryLoadBook() {
        val book = _uiState.value.lastLoadedBook

        if (book != null) {
            loadBook(book)
        } else {
            val message = getString("player_error_no_book_loaded")
            _uiState.value = _uiState.value.copy(
                error = message,
                errorInfo = PlayerError(
                    message = message,
                    severity = ErrorSeverity.WARNING,
                    isRecoverable = false,
                    code = "NO_RETRY_TARGET"
                )
            )
        }
    }

    /**
     * Clear the current error without taking any action.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, errorInfo = null)
    }

    /**
     * Repair an incomplete download by downloading the book again.
     *
     * This method:
     * 1. Clears any existing error state
     * 2. Starts a fresh download via DownloadManager, unless one is already running
     *
     * @param book The book with an incomplete download
     */
    fun repairIncompleteDownload(book: Book) {
        // The error is cleared inside the coroutine, so it disappears only once the launched block
        // runs.
        viewModelScope.launch {
            // Clear error state
            clearError()

            // Start a fresh download (if not already downloading)
            if (!downloadManager.isDownloading(book.id)) {
                // A download already running for this id is left alone rather than started twice.
                downloadManager.startDownload(book)
            }
        }
    }

    // ========== PlayerCommandHandler implementation ==========

    override fun play() {
        // Toggling only when not already playing keeps repeated play commands from pausing
        // playback.
        if (_uiState.value.playbackInfo.state != PlaybackState.PLAYING) {
            togglePlayPause()
        }
    }

}
