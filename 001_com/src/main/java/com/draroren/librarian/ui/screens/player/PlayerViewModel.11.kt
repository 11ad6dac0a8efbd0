package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.repository.BookRepository
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// ViewModel
// ─────────────────────────────────────────────────────────────────────────────

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val bookRepository: BookRepository,
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    /** Apply remote progress position and update local progress */
    fun syncFromRemote() {
        // Fields are read before the update below nulls them; later steps use only these
        // snapshots.
        val currentState = _uiState.value
        // With no pending remote position this returns before touching state, so the conflict
        // sheet and local position stay as they are.
        val remotePos = currentState.remoteProgressPosition ?: return
        val localPos = currentState.localProgressPosition ?: 0L
        val deviceName = currentState.remoteDeviceName
        val book = currentState.playbackInfo.book

        // Clear the pending sync conflict state
        _uiState.update { it.copy(
            remoteProgressPosition = null,
            localProgressPosition = null,
            remoteProgressUpdatedAt = null,
            remoteProgressDeviceId = null,
            remoteDeviceName = null,
            showPositionConflictSheet = false,
        ) }

        viewModelScope.launch {
            try {
                audioPlayer.seekTo(remotePos)
                Napier.i("Synced to remote position: ${remotePos}ms from $deviceName", tag = "PlayerVM")

                // Update local database
                if (book != null) {
                    bookRepository.updateProgress(book.id, remotePos, null, false)
                    viewModelScope.launch(Dispatchers.Default) {
                        val fetchedPage = bookRepository.getPageByPosition(book.id, remotePos)
                        // Apply the page at the new position unless the book changed
                        // or the position moved while the page was being read.
                        val current = _uiState.value.playbackInfo
                        // The page lookup runs concurrently, so its result is applied only if the
                        // same book is still loaded at exactly the synced position and the page
                        // differs.
                        if (current.book?.id == book.id &&
                            current.currentPosition == remotePos &&
                            fetchedPage?.id != current.currentPage?.id
                        ) {
                            _uiState.update { s ->
                                s.copy(
                                    playbackInfo = s.playbackInfo.copy(
                                        currentPage = fetchedPage?.takeIf { page -> page.textContent.isNotEmpty() },
                                    ),
                                )
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Rethrow cancellation so the catch-all does not swallow scope cancellation.
                if (e is CancellationException) throw e
                Napier.e("syncFromRemote failed: ${e.message}", e, "PlayerVM")
            }
        }

        // Record the remote sync in history
        val positionSnapshot = localPos
        val remoteDeviceSnapshot = deviceName
        val durationSnapshot = remotePos
        val extraData = buildMap {
            put("from_position", positionSnapshot.toString())
            put("to_position", durationSnapshot.toString())
            if (remoteDeviceSnapshot != null) put("device_name", remoteDeviceSnapshot)
        }
        // Recorded right away, whether or not the seek succeeds. From 120000 ms local to 300000 ms
        // remote gives from_position "120000" and to_position "300000".
        addHistoryEvent(
            HistoryEventType.REMOTE_SYNC,
            extraData,
            remotePos,
        )
    }

    /** Keep local progress and push it to the server */
    fun keepLocalProgress() {
        val currentState = _uiState.value
        // Unlike syncFromRemote, missing positions fall back to 0 instead of returning early.
        val localPos = currentState.localProgressPosition ?: 0L
        val remotePos = currentState.remoteProgressPosition ?: 0L
        val deviceName = currentState.remoteDeviceName
        val book = currentState.playbackInfo.book

        _uiState.update { it.copy(
            remoteProgressPosition = null,
            localProgressPosition = null,
            remoteProgressUpdatedAt = null,
            remoteProgressDeviceId = null,
            remoteDeviceName = null,
            showPositionConflictSheet = false,
        ) }

        Napier.i("User chose to keep local progress", tag = "PlayerVM")

        if (book != null) {
            // Speed comes from the snapshot taken before the state was cleared. Nothing is queued
            // when eventSyncManager is null.
            viewModelScope.launch(Dispatchers.Default) {
                // Queue event to push local progress to server
                eventSyncManager?.queuePlaybackEvent(
                    eventType = EventType.PLAY_PAUSE,
                    bookId = book.id,
                    position = localPos,
                    playbackSpeed = currentState.playbackInfo.playbackSpeed,
                    contentPath = book.contentPath,
                    book = book
                )
            }
        }

        // Record the sync conflict resolution in history
        val keptLocalPosition = localPos
        val overwrittenRemotePosition = remotePos
        val extraLocalData = buildMap {
            // The direction is the reverse of syncFromRemote: from_position is the overwritten
            // remote value and to_position the kept local one.
            put("from_position", overwrittenRemotePosition.toString())
            put("to_position", keptLocalPosition.toString())
            if (deviceName != null) put("device_name", deviceName)
        }
        addHistoryEvent(
            HistoryEventType.SYNC_CONFLICT,
            extraLocalData,
            keptLocalPosition,
        )
    }

    /**
     * Check whether the given device has recorded playback events for the book.
     * Returns true if there is no device ID or no events recorded for the book.
     */
    private suspend fun hasDevicePlayedBook(bookId: Int, deviceId: String?): Boolean {
        // A null or blank device ID counts as having played the book.
        if (deviceId == null || deviceId.isBlank()) return true  // No device ID
        
        // A missing repository or a failed lookup is treated as no events, so the result is true.
        val events = try {
            eventRepository?.getEventsForBook(bookId) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        
        // No events recorded for this book
        if (events.isEmpty()) return true
        
        // Only events from this device whose type is in PLAYBACK_EVENTS count.
        return events.any { event ->
            event.deviceId == deviceId &&
                event.eventType in PLAYBACK_EVENTS
        }
    }

    /**
     * Check remote progress for the given book.
     */
    private fun checkRemoteProgress(book: Book) {
        // Not awaited, and cancelled along with viewModelScope.
        viewModelScope.launch {
            verifyRemoteProgress(book)
        }
    }
}
