package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {
    
    private val _uiState = MutableStateFlow(PlayerUiState())

    override fun previousChapter() {
        viewModelScope.launch {
            // Read before the player call so the "from" values describe the position before the
            // jump.
            val currentInfo = _uiState.value.playbackInfo
            val fromChapter = currentInfo.currentChapter
            val fromPosition = currentInfo.totalBookPositionMs
            val speed = currentInfo.playbackSpeed

            // Try to go to previous chapter
            val hasPreviousChapter = audioPlayer.previousChapter().isSuccess

            if (hasPreviousChapter) {
                delay(100) // Wait briefly before reading the updated playback info
                // Read again after the delay so the "to" values reflect the chapter the player
                // moved to.
                val updatedInfo = _uiState.value.playbackInfo
                val toChapter = updatedInfo.currentChapter
                val toPosition = updatedInfo.currentPositionMs

                val metadata =
                    mutableMapOf(
                        "type" to "chapter",
                        "from_position" to fromPosition.toString(),
                        "to_position" to toPosition.toString(),
                        "speed" to speed.toString(),
                    )
                // Chapter keys are added only when a chapter is known; every metadata value is a
                // string.
                if (fromChapter != null) metadata["from_chapter"] = fromChapter.index.toString()
                if (toChapter != null) metadata["to_chapter"] = toChapter.index.toString()
                addHistoryEvent(HistoryEventType.SEEK_BACKWARD, metadata, position = toPosition)
            } else {
                // If moving to the previous chapter failed, go to start of book
                audioPlayer.seekTo(0L)
                addHistoryEvent(
                    HistoryEventType.SEEK_BACKWARD,
                    mapOf("type" to "book_start"),
                )
            }
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            // 1. Set Speed in Player
            audioPlayer.setPlaybackSpeed(speed)

            // 2. Update Global Default
            settingsManager.updatePlaybackSpeed(speed)

            // 3. Save persistence for current book
            val state = audioPlayer.playbackInfo.value
            val book = state.book
            // With no book loaded, the speed reaches only the player and the global default.
            if (book != null) {
                try {
                    // The stored copy is preferred so fields saved elsewhere are kept; the
                    // in-memory book is used when the lookup fails or finds nothing.
                    val dbBook = bookRepository.getBook(book.id).getOrNull() ?: book
                    val updatedBook = dbBook.copy(
                        playbackSpeed = speed,
                        lastUpdated = PlatformTime.currentTimeMillis()
                    )
                    bookRepository.updateBookLocally(updatedBook)
                    
                    // Position across the whole book, not within the current chapter.
                    val position = state.totalBookPositionMs
                    getEventSyncManager()?.queueSpeedChange(book.id, position, speed, book.contentPath, book)
                } catch (e: Throwable) {
                    // Rethrown so that cancelling viewModelScope still ends the coroutine instead
                    // of being logged as a failure.
                    if (e is CancellationException) throw e
                    Napier.e("setPlaybackSpeed failed: ${e.message}", e, "PlayerVM")
                }
            }
        }
    }
    
}
