package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(
    private val bookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())
    private var currentSession: CurrentSession? = null

    /**
     * Deletes a history event from the stored copy of the current book.
     *
     * Routed through BookRepository; afterwards the history events are reloaded
     * without a spinner.
     */
    fun deleteHistoryEvent(eventId: String) {
        val currentBook = _uiState.value.playbackInfo.book ?: return
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Edits the repository's copy rather than the UI's, so the filter runs on the
                // stored history; a missing book ends the deletion silently.
                val repoBook = bookRepository.getBook(currentBook.id).getOrNull() ?: return@launch
                val updatedEvents = repoBook.listeningHistory.filter { it.id != eventId }

                // An unchanged size means no event had this id, so nothing is written back. Every
                // event sharing the id is removed.
                if (updatedEvents.size == repoBook.listeningHistory.size) {
                    Napier.w("History event not found: $eventId", tag = "PlayerVM")
                    return@launch
                }

                val updatedBook = repoBook.copy(
                    listeningHistory = updatedEvents,
                    lastUpdatedAt = PlatformTime.currentTimeMillis(),
                )
                bookRepository.updateFromServer(updatedBook)
                Napier.i("Deleted history event: $eventId", tag = "PlayerVM")
                // Refreshes the UI list from the store, since the UI's history list is not edited
                // directly here.
                loadHistoryEvents(showSpinner = false)
            } catch (e: Exception) {
                Napier.e("Failed to delete history event $eventId", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Adds a new history event to the book.
     *
     * This function fires off the addition to a background thread to avoid blocking
     * the playback control flow.
     *
     * @param targetBook When non-null, the event is persisted to this book instead of the
     * currently-open one.
     * @param isBrief Passed on to the created event to mark it as brief.
     */
    private fun addHistoryEvent(
        eventType: HistoryEventType,
        metadata: Map<String, String> = emptyMap(),
        overridePosition: Long? = null,
        targetBook: Book? = null,
        isBrief: Boolean = false
    ) {
        // The caller does not receive the id or any failure; use addHistoryEventImmediately when
        // the id is needed.
        viewModelScope.launch(Dispatchers.Default) {
            addHistoryEventImmediately(eventType, metadata, overridePosition, targetBook, isBrief)
        }
    }

    /**
     * Adds a history event immediately and returns its ID, or null if it could not be added.
     *
     * @param targetBook When non-null, the event is attached to this book instead of the
     * currently-open one.
     */
    private suspend fun addHistoryEventImmediately(
        eventType: HistoryEventType,
        metadata: Map<String, String>,
        overridePosition: Long?,
        targetBook: Book?,
        isBrief: Boolean
    ): String? = withContext(Dispatchers.Default) {
        val currentUiBook = _uiState.value.playbackInfo.book
        val bookToUse = targetBook ?: currentUiBook
        if (bookToUse == null) {
            Napier.w("Dropping $eventType history event: no book to attach it to", tag = "PlayerVM")
            return@withContext null
        }
        val position = overridePosition ?: _uiState.value.playbackInfo.totalBookPositionMs

        try {
            val eventTimestamp = PlatformTime.currentTimeMillis()
            // The id joins timestamp, position and type name, e.g. timestamp 5000 and position
            // 1200 give "5000-1200-" followed by the type's name.
            val newEvent = HistoryEventInfo(
                id = "$eventTimestamp-$position-${eventType.name}",
                timestamp = eventTimestamp,
                positionMs = position,
                eventType = eventType,
                metadata = metadata,
                isBrief = isBrief
            )

            // Add to current session. Guarded so a session-tracking failure
            // cannot abort the persistence below.
            val session = currentSession
            // The session only collects events for its own book, so events aimed at another book
            // stay out of it.
            if (session != null && session.bookId == bookToUse.id) {
                try {
                    session.events.add(
                        HistoryEventDto(
                            id = newEvent.id,
                            bookId = bookToUse.id,
                            timestamp = newEvent.timestamp,
                            eventType = newEvent.eventType.name,
                            positionMs = newEvent.positionMs,
                            metadata = newEvent.metadata
                        )
                    )
                } catch (e: Exception) {
                    Napier.w("Failed to add event to session: ${e.message}", tag = "PlayerVM")
                }
            }

            // Update UI immediately if looking at the same book
            if (currentUiBook != null && bookToUse.id == currentUiBook.id) {
                _uiState.value = _uiState.value.copy(
                    historyEvents = _uiState.value.historyEvents + newEvent
                )
            }

            // Persist the event on the stored book, keeping only the latest 1000 events.
            val serverBook = bookRepository.getBook(bookToUse.id).getOrNull()
            // A book the repository cannot return is not persisted to, yet the event id is still
            // returned.
            if (serverBook != null) {
                val updatedBook = serverBook.copy(
                    listeningHistory = (serverBook.listeningHistory + newEvent).takeLast(1000),
                    lastUpdatedAt = eventTimestamp
                )
                val persisted = bookRepository.updateFromServer(updatedBook)
                // A failed write is only logged; the id is still returned and the UI list keeps
                // the event.
                if (persisted.isFailure) {
                    Napier.e("Failed to persist history event: ${persisted.exceptionOrNull()?.message}", tag = "PlayerVM")
                }
            }

            return@withContext newEvent.id
        } catch (e: Exception) {
            // Any failure after the book check yields null instead of propagating.
            Napier.e("Exception adding history event: ${e.message}", tag = "PlayerVM")
            return@withContext null
        }
    }

}
