package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    fun toggleDriveModeBrightness() {
        // The UI state flips at once, and the new value is persisted in the background.
        val newBrightTheme = !_uiState.value.driveModeIsBrightTheme
        _uiState.value = _uiState.value.copy(driveModeIsBrightTheme = newBrightTheme)
        viewModelScope.launch {
            settingsManager.updateDriveModeBrightTheme(newBrightTheme)
        }
    }

    fun toggleSkinPlayerShowTimeRemaining() {
        viewModelScope.launch {
            // Reads the persisted setting once instead of the UI state, so the flip is based on
            // what is stored.
            val current = settingsManager.settings.first().skinPlayerShowTimeRemaining
            settingsManager.updateSkinPlayerShowTimeRemaining(!current)
        }
    }

    fun cycleSkinPlayerChapterTimeMode() {
        viewModelScope.launch {
            val current = settingsManager.settings.first().skinPlayerChapterTimeMode
            // Cycles 0 → 1 → 2 → 0. For example, (2 + 1) % 3 = 0.
            settingsManager.updateSkinPlayerChapterTimeMode((current + 1) % 3)
        }
    }

    fun createBookmark(
        title: String = "",
        note: String = ""
    ) {
        // The book and position are read once at launch. Later playback changes don't affect this
        // bookmark.
        viewModelScope.launch(Dispatchers.Default) {
            val playbackInfo = audioPlayer.playbackInfo.value
            val currentBook = playbackInfo.book
            val currentPosition = playbackInfo.totalBookPositionMs

            // With no book loaded, nothing is saved and no message is shown.
            if (currentBook == null) return@launch

            try {
                val result = bookRepository.addBookmark(
                    currentBook.id,
                    currentPosition,
                    title,
                    note,
                    null,
                    null
                )

                result
                    .onSuccess {
                        // Reload bookmarks to reflect the change
                        loadBookmarks()

                        // Show success message
                        _uiState.value = _uiState.value.copy(
                            errorMessage = "Bookmark created",
                            showAddBookmarkDialog = false
                        )

                        // Record action for tracking
                        getActionTracker()?.trackBookmarkCreated(currentBook.id)

                        // The ID is built locally rather than taken from the repository result.
                        // The timestamp keeps two bookmarks at the same position distinct, e.g.
                        // "42-90000-<millis>".
                        val savedBookmarkId = "${currentBook.id}-${currentPosition}-${PlatformTime.currentTimeMillis()}"
                        // This runs in its own coroutine on viewModelScope's dispatcher rather
                        // than Default, so saving details doesn't hold up the success handler.
                        viewModelScope.launch {
                            saveBookmarkDetails(
                                book = currentBook,
                                position = currentPosition,
                                bookmarkId = savedBookmarkId,
                                note = note
                            )
                        }
                    }.onFailure { error ->
                        _uiState.value = _uiState.value.copy(
                            errorMessage = UserErrors.message(error)
                        )
                    }
            } catch (e: Exception) {
                // Catches exceptions thrown by addBookmark itself. Failures it returns go through
                // onFailure.
                _uiState.value = _uiState.value.copy(
                    errorMessage = UserErrors.message(e)
                )
            }
        }
    }

    fun seekToBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            audioPlayer.seekTo(bookmark.positionMs)
            addHistoryEvent(
                HistoryEventType.SEEK_SLIDER,
                mapOf(
                    "bookmark_title" to bookmark.title,
                    "target_position" to bookmark.positionMs.toString()
                )
            )
            // Close bookmark sheet after seek
            _uiState.value = _uiState.value.copy(showBookmarksSheet = false)
        }
    }

}
