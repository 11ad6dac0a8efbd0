package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.sync.BadgeNotification
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class PlayerViewModel(
    private val bookApi: BookApi,
) : ViewModel(), PlayerCommandHandler {

    internal val _uiState = MutableStateFlow(PlayerUiState())

    private val pendingCompletionBadges = mutableListOf<BadgeNotification>()
    private var collectingCompletionBadges = false
    private var completionSummaryJob: Job? = null

    private suspend fun gatherCompletionSummaryInternal(bookId: Int) {
        val repo = getEventRepository()
        val currentBook = _uiState.value.playbackInfo.book ?: _uiState.value.lastLoadedBook
        val apiId = currentBook?.apiId

        // Listening time from events (by local id and API id); falls back to the book length at the current speed
        val totalMs = if (repo != null) {
            try {
                val timeForId = repo.getTotalListeningTimeForBook(bookId)
                val timeForApi = if (apiId != null && apiId != bookId) {
                    repo.getTotalListeningTimeForBook(apiId)
                } else {
                    0L
                }
                // The larger total is used, not the sum of both.
                val eventTotal = maxOf(timeForId, timeForApi)
                if (eventTotal > 0L) {
                    eventTotal
                } else if (currentBook != null && currentBook.durationMs > 0L) {
                    // A non-positive speed falls back to 1.0, so the division never uses zero.
                    // Example: 3,600,000 ms at 1.5x gives 2,400,000 ms.
                    val speed = _uiState.value.playbackInfo.playbackSpeed.takeIf { it > 0f } ?: 1.0f
                    (currentBook.durationMs / speed).toLong()
                } else {
                    0L
                }
            } catch (e: Exception) {
                0L
            }
        } else if (currentBook != null && currentBook.durationMs > 0L) {
            val speed = _uiState.value.playbackInfo.playbackSpeed.takeIf { it > 0f } ?: 1.0f
            (currentBook.durationMs / speed).toLong()
        } else {
            0L
        }

        val firstEventMs = if (repo != null) {
            try {
                repo.getEventsByTypeForBook(bookId, EventType.BOOK_START).minOfOrNull { it.timestampMs }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // Integer division truncates and the result is at least 1, so a same-day finish counts as
        // 1 day. Example: 36 hours gives 1. Null when no BOOK_START event exists.
        val daysToFinish = firstEventMs?.let {
            ((PlatformTime.currentTimeMillis() - it) / 86_400_000L).toInt().coerceAtLeast(1)
        }

        // Give badge events raised by the finish a moment to arrive
        delay(2500L)

        // The badge buffer and its flag are only touched on the main thread here; the list is
        // copied before clearing, so the summary keeps its own snapshot.
        val badges = withContext(Dispatchers.Main) {
            collectingCompletionBadges = false
            pendingCompletionBadges.toList().also { pendingCompletionBadges.clear() }
        }

        // A thrown error or a failed result leaves streak and books finished at 0.
        val statsResult = runCatching {
            bookApi.getStatisticsOverview("all_time").getOrNull()
        }.getOrNull()

        _uiState.update {
            it.copy(
                completionSummary = BookCompletionSummary(
                    totalMs,
                    daysToFinish,
                    statsResult?.currentStreak ?: 0,
                    statsResult?.booksFinished ?: 0,
                    badges,
                ),
                isCompletionSummaryLoading = false,
            )
        }
        completionSummaryJob = null
    }
}
