package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.seriesNumberNumeric
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerViewModel() : ViewModel(), PlayerCommandHandler {

    // Listening sessions
    private var currentSession: CurrentSession? = null
    private var lastEmittedPositionEventState: PlaybackState? = null

    private fun manageListeningSession(info: PlaybackInfo) {
        val now = PlatformTime.currentTimeMillis()
        // Updates with no book return here, so they neither start nor end a session.
        val book = info.book ?: return

        // Remember the latest playback state seen
        if (info.state != lastEmittedPositionEventState) {
            lastEmittedPositionEventState = info.state
        }

        if (info.state == PlaybackState.PLAYING) {
            // Check if we need to start a new session or resume existing
            val existing = currentSession

            // A PLAYING update for the same book resumes the open session, even after a pause.
            if (existing?.bookId == book.id) {
                if (existing.sessionStartCanceled) {
                    existing.sessionStartCanceled = false
                }

                // Time is measured from the previous PLAYING update, not from the session start.
                val delta = now - existing.lastPlaybackTime
                // If delta is reasonable (less than 5 seconds), accumulate it
                // Otherwise the gap is not counted
                if (delta > 0 && delta < 5000) {
                    // Wall time is scaled by speed, so 1000 ms at 1.5x adds 1500 ms of listened
                    // audio.
                    val effectiveTime = (delta * info.playbackSpeed).toLong()
                    existing.accumulatedTimeMs += effectiveTime
                    existing.totalAccumulatedTimeMs += effectiveTime
                }
                // Reset even when the gap was skipped, so the next delta starts from this update.
                existing.lastPlaybackTime = now
                existing.endPosition = info.totalBookPositionMs
                existing.lastActivityTime = now
                existing.playbackSpeed = info.playbackSpeed
                existing.lastState = info.state
            } else {
                // Different book or no session
                existing?.let { endCurrentSession() }

                currentSession = CurrentSession(
                    bookId = book.id,
                    sessionStartTime = now,
                    chunkStartTime = now,
                    startPosition = info.totalBookPositionMs,
                    endPosition = info.totalBookPositionMs,
                    lastActivityTime = now,
                    playbackSpeed = info.playbackSpeed,
                    lastPlaybackTime = now,
                    lastState = info.state,
                    title = book.title,
                    author = book.author
                )
                Napier.d("Started listening session for book ${book.id}", tag = "PlayerVM")

                // trackBookStarted runs only when no session was open; switching straight from
                // another book skips it.
                if (existing == null) {
                    getActionTracker()?.trackBookStarted(book.id, book.title)

                    if (book.status == BookStatus.NotStarted ||
                        (info.totalBookPositionMs < 5000 && !book.isFinished)
                    ) {
                        // Book start tracking is handled by AudioPlayer
                        Napier.d("Book start tracking delegated to AudioPlayer for book ${book.id}", tag = "PlayerVM")
                    }
                }
            }
        } else {
            // Not playing
            val existing = currentSession
            if (existing != null) {
                if (info.state == PlaybackState.PAUSED) {
                    // Count transition from PLAYING -> PAUSED as a pause event.
                    if (existing.lastState == PlaybackState.PLAYING) {
                        // Counted only on the PLAYING to PAUSED change, so repeated PAUSED updates
                        // add no pauses.
                        existing.pauses += 1
                    }
                    // Check for session timeout (10 minutes without activity)
                    if (now - existing.lastActivityTime > 10 * 60 * 1000) {
                        Napier.d("Session timeout, ending session", tag = "PlayerVM")
                        endCurrentSession()
                    } else {
                        checkpointSessionLocal()
                    }
                    // Stored so the next PAUSED update is not counted as another pause.
                    existing.lastState = info.state
                } else {
                    // Any other state ends the session
                    Napier.d("Playback stopped/idle, ending session", tag = "PlayerVM")
                    // Any state other than PLAYING or PAUSED ends the session.
                    endCurrentSession()
                }
            }
        }
    }



    private fun endCurrentSession() {
        if (currentSession == null) return
        // Checkpointed before clearing, so the last figures are saved first.
        checkpointSessionLocal()
        currentSession = null

    }

    fun sendAnalyticsEvent(eventType: String, metadata: Map<String, String> = emptyMap()) {
        viewModelScope.launch(Dispatchers.Default) {
            Napier.d("Analytics event: $eventType", tag = "PlayerVM")
        }
    }

    @OptIn(kotlin.time.ExperimentalTime::class)
    private fun formatIso8601(timestamp: Long): String =
        Instant.fromEpochMilliseconds(timestamp).toString()

    companion object {
        // Books without a series get an empty key; matching is case-insensitive.
        private fun seriesSortKey(book: Book): Comparable<*> = book.series?.lowercase() ?: ""

        // Books without a numeric series number sort last
        private fun seriesNumberSortKey(book: Book): Comparable<*> = book.seriesNumberNumeric ?: Double.MAX_VALUE
    }

    private data class CurrentSession(
        val bookId: Int,
        val sessionStartTime: Long,
        var chunkStartTime: Long,
        var startPosition: Long,
        var endPosition: Long,
        var lastActivityTime: Long,
        var playbackSpeed: Float,
        var pauses: Int = 0,
        val events: MutableList<HistoryEventDto> = mutableListOf(),
        var accumulatedTimeMs: Long = 0L,
        var totalAccumulatedTimeMs: Long = 0L,
        var lastPlaybackTime: Long = 0L,
        var lastState: PlaybackState = PlaybackState.IDLE,
        val title: String? = null,
        val author: String? = null,
        var sessionStartCanceled: Boolean = false,
    )
}
