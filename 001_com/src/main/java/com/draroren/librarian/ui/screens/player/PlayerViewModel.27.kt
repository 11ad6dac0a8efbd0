package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.formatDuration
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel : ViewModel(), PlayerCommandHandler {

    private val bookRepository: BookRepository

    private val _uiState: MutableStateFlow<PlayerUiState>

    // Minimum listened duration for a play/pause pair to be kept as a regular (non-brief) event
    private val MIN_VISIBLE_PLAY_EVENT_MS: Long
    
    // Remember last play event ID to mark it as brief if followed by quick pause
    private var lastPlayEventId: String? = null
    private var lastPlayEventBookId: Int? = null

    private var currentSession: CurrentSession? = null

    // ---- History Events ----
    private suspend fun markEventBrief(book: Book, eventId: String) {
        withContext(Dispatchers.Default) {
            try {
                // 1. Update UI State (Synchronous update for immediate feedback)
                val currentUiBook = _uiState.value.playbackInfo.book
                // The UI list is touched only while the same book is still shown.
                if (currentUiBook?.id == book.id) {
                    val updatedUiEvents = _uiState.value.historyEvents.map {
                        if (it.id == eventId) it.copy(isBrief = true) else it
                    }
                    _uiState.value = _uiState.value.copy(historyEvents = updatedUiEvents)
                }

                // 2. Update Repository
                val repoBook = bookRepository.getBook(book.id).getOrNull() ?: return@withContext
                
                // Update local history list
                val updatedHistory = repoBook.listeningHistory.map {
                    if (it.id == eventId) it.copy(isBrief = true) else it
                }
                
                // Store the updated book via the repository
                val updatedBook = repoBook.copy(
                    listeningHistory = updatedHistory,
                    updatedAt = com.draroren.librarian.util.PlatformTime.currentTimeMillis()
                )
                bookRepository.updateFromServer(updatedBook)
            } catch (e: Exception) {
                Napier.e("Exception marking event brief: ${e.message}", tag = "PlayerVM")
            }
        }
    }

    /**
     * Logs a confirmed play event at the given position and remembers its ID,
     * so a quickly following pause can mark it as brief.
     */
    private suspend fun logConfirmedPlay(book: Book, positionMs: Long, speed: Float, source: String) {
        val id = addHistoryEventImmediately(
            eventType = HistoryEventType.PLAY,
            metadata = mapOf("speed" to "$speed", "source" to source),
            overridePosition = positionMs,
            targetBook = book
        )
        lastPlayEventId = id
        lastPlayEventBookId = book.id
    }

    /**
     * Logs a confirmed pause event at the given position.
     * If the play chunk was too short, the pause and the preceding play event are marked brief.
     */
    private suspend fun logConfirmedPause(book: Book, positionMs: Long, speed: Float, source: String, now: Long) {
        // The pause is brief only when a session exists for this same book and its listened time
        // is below MIN_VISIBLE_PLAY_EVENT_MS; with no session or another book's session, both
        // events are kept.
        val isBrief = !shouldKeepPlayPauseHistory(book.id, now)

        addHistoryEventImmediately(
            eventType = HistoryEventType.PAUSE,
            metadata = mapOf("speed" to "$speed", "source" to source),
            overridePosition = positionMs,
            targetBook = book,
            isBrief = isBrief
        )

        if (isBrief) {
            currentSession?.let { session ->
                if (session.bookId == book.id) {
                    session.sessionStartCanceled = true
                }
            }
            // The stored play ID is marked only if it belongs to this book, so a pause never marks
            // another book's play event.
            if (lastPlayEventBookId == book.id) {
                lastPlayEventId?.let { markEventBrief(book, it) }
            }
        }
        // Cleared after every pause, brief or not, so a later pause cannot reach back to an older
        // play event.
        lastPlayEventId = null
        lastPlayEventBookId = null
    }

    private fun shouldKeepPlayPauseHistory(bookId: Int, now: Long): Boolean {
        val session = currentSession ?: return true
        if (session.bookId != bookId) return true
        return currentChunkDurationMs(session, now) >= MIN_VISIBLE_PLAY_EVENT_MS
    }

    private fun currentChunkDurationMs(
        session: CurrentSession,
        now: Long
    ): Long {
        // Only time since the last PLAYING transition counts, scaled by speed to get listened
        // time; for example, 2000 ms of wall time at 1.5x adds 3000 ms to the accumulated total.
        val currentChunk = if (session.lastState == PlaybackState.PLAYING && now > session.lastPlaybackTime) {
            ((now - session.lastPlaybackTime) * session.playbackSpeed).toLong()
        } else {
            0L
        }
        return session.accumulatedTimeMs + currentChunk
    }

    fun getChapterProgress(currentMs: Long, chapter: Chapter?): Float {
        if (chapter == null || chapter.durationMs <= 0) return 0f
        val chapterPosition = currentMs - chapter.startTimeMs
        // For example, start 10000, duration 40000 and position 30000 give 0.5; positions outside
        // the chapter clamp to 0 or 1.
        return (chapterPosition.toFloat() / chapter.durationMs).coerceIn(0f, 1f)
    }

    fun getChapterTimeRemaining(currentMs: Long, chapter: Chapter?, speed: Float): String {
        if (chapter == null || chapter.durationMs <= 0) return "0:00"
        val chapterPosition = currentMs - chapter.startTimeMs
        // Dividing by speed gives wall-clock time left; for example, 60000 ms left at 2x gives
        // 30000 ms, clamped to zero once the position passes the chapter end.
        val remainingMs = (chapter.durationMs - chapterPosition) / speed
        return formatDuration(remainingMs.toLong().coerceAtLeast(0L))
    }

}
