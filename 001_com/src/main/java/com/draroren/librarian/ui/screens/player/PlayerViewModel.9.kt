package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.sync.BadgeNotification
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val bookRepository: BookRepository,
) : ViewModel(), PlayerCommandHandler {
    private val _uiState = MutableStateFlow(PlayerUiState())
    // Badges collected while the completion summary is being gathered
    private val pendingCompletionBadges = mutableListOf<BadgeNotification>()
    private var collectingCompletionBadges = false
    private var completionSummaryJob: Job? = null

    /**
     * Dismiss the "continue reading" prompt and play the other book.
     */
    fun continueWithBook(book: Book) {
        // The prompt state is cleared at once, before the new book finishes loading.
        _uiState.update {
            it.copy(
                lastLoadedBook = null,
                chapters = emptyList(),
                otherActiveBook = null,
                otherActiveBookProgress = null,
                otherActiveBookPosition = null,
                otherActiveBookCoverPath = null,
                showContinuePrompt = false,
            )
        }
        viewModelScope.launch {
            continueWithBookInternal(book)
        }
    }

    /**
     * Dismiss the "continue reading" prompt.
     */
    fun dismissContinuePrompt() {
        _uiState.update {
            it.copy(
                lastLoadedBook = null,
                chapters = emptyList(),
                otherActiveBook = null,
                otherActiveBookProgress = null,
                otherActiveBookPosition = null,
                otherActiveBookCoverPath = null,
                showContinuePrompt = false,
            )
        }
    }

    /**
     * Stop playback and delete the downloaded file of the current or last loaded book.
     */
    fun deleteFinishedDownload(onResult: (Result<Unit>) -> Unit) {
        // When nothing is playing, this falls back to the last loaded book.
        val book = audioPlayer.playbackInfo.value.book ?: _uiState.value.lastLoadedBook
        // A missing or undownloaded book is reported through onResult, not thrown, and playback is
        // left running.
        if (book == null || !book.isDownloaded) {
            onResult(Result.failure(IllegalStateException("No downloaded book is available to delete.")))
            return
        }

        viewModelScope.launch {
            // Playback stops first so the player isn't using the file while it is deleted.
            audioPlayer.stop()
            val result = bookRepository.deleteBook(book.id, removeFile = true)
            // The UI state is cleared only on success; on failure the book stays shown, and the
            // caller gets the result either way.
            if (result.isSuccess) {
                _uiState.update {
                    it.copy(
                        book = null,
                        lastLoadedBook = null,
                        chapters = emptyList(),
                        showContinuePrompt = false,
                    )
                }
            }
            onResult(result)
        }
    }

    /**
     * Dismiss the "find cover art" prompt.
     */
    fun dismissFindCoverPrompt() {
        _uiState.update {
            it.copy(
                showFindCoverPrompt = false,
            )
        }
    }

    /**
     * Dismiss the badge notification.
     */
    fun dismissBadgeNotification() {
        _uiState.update { it.copy(pendingBadgeNotification = null, badgeNotificationText = null) }
    }

    /**
     * Dismiss the completion summary dialog.
     */
    fun dismissCompletionSummary() {
        // The job is cancelled before the fields are reset, so it can't write state after the
        // reset.
        completionSummaryJob?.cancel()
        completionSummaryJob = null
        collectingCompletionBadges = false
        pendingCompletionBadges.clear()
        _uiState.update {
            it.copy(
                completionSummary = null,
                isLoadingCompletionSummary = false,
            )
        }
    }

    /**
     * Gather the completion summary for a book.
     */
    private fun gatherCompletionSummary(bookId: Int) {
        // Only one gather runs at a time; a new request replaces any earlier one.
        completionSummaryJob?.cancel()

        _uiState.update {
            it.copy(
                isLoadingCompletionSummary = true,
            )
        }

        collectingCompletionBadges = true
        // The buffer is emptied so badges from an earlier summary don't carry over.
        pendingCompletionBadges.clear()

        completionSummaryJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                gatherCompletionSummaryInternal(bookId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("gatherCompletionSummary failed for book $bookId", e, tag = "PlayerVM")
                collectingCompletionBadges = false
                _uiState.update {
                    it.copy(
                        isLoadingCompletionSummary = false,
                    )
                }
                completionSummaryJob = null
            }
        }
    }

}
