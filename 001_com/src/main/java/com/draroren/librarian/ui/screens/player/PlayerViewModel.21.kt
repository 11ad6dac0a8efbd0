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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    fun setPitch(semitones: Float) {
        viewModelScope.launch {
            // The player takes the new pitch before anything is persisted.
            audioPlayer.setPitch(semitones)
            settingsManager.updatePitchSemitones(semitones)
            // With no book playing, the pitch is still applied and saved as the global setting;
            // only the per-book save is skipped.
            val book = audioPlayer.playbackInfo.value.book ?: return@launch
            try {
                // Falls back to the playing book when the stored one can't be loaded
                val fresh = bookRepository.getBook(book.id).getOrNull() ?: book
                // Copies from the stored record so that only pitch and updatedAt change on it.
                bookRepository.updateBookLocally(
                    fresh.copy(pitch = semitones, updatedAt = PlatformTime.currentTimeMillis())
                )
            } catch (e: Throwable) {
                // Cancellation must propagate, so it is rethrown before the catch-all logs and
                // swallows every other failure.
                if (e is CancellationException) throw e
                Napier.e("setPitch failed: ${e.message}", e, TAG)
            }
        }
    }

    fun showPlayerMenu() {
        _uiState.update { it.copy(isPlayerMenuVisible = true) }
    }
    fun hidePlayerMenu() {
        _uiState.update { it.copy(isPlayerMenuVisible = false) }
    }
    fun updateActiveSkin(id: String, displayName: String) {
        _uiState.update { it.copy(activeSkinId = id, activeSkinDisplayName = displayName) }
    }

    fun showSpeedSelector() {
        _uiState.value = _uiState.value.copy(isSpeedSelectorVisible = true)
    }

    fun hideSpeedSelector() {
        _uiState.value = _uiState.value.copy(isSpeedSelectorVisible = false)
    }

    fun showSleepTimer() {
        _uiState.value = _uiState.value.copy(isSleepTimerVisible = true)
    }

    fun hideSleepTimer() {
        _uiState.value = _uiState.value.copy(isSleepTimerVisible = false)
    }

    fun showCoverFullscreen() {
        _uiState.value = _uiState.value.copy(isCoverFullscreen = true)
    }

    fun hideCoverFullscreen() {
        _uiState.value = _uiState.value.copy(isCoverFullscreen = false)
    }

    override fun startSleepTimer(durationMs: Long) {
        viewModelScope.launch {
            // The selector closes before the timer starts, whether or not starting succeeds.
            _uiState.value = _uiState.value.copy(isSleepTimerVisible = false)
            audioPlayer.sleepTimer.start(durationMs).fold(
                onSuccess = {
                    val minutes = durationMs / 60_000
                    if (minutes > 0) {
                        addHistoryEvent(HistoryEventType.SLEEP_TIMER_START, mapOf("minutes" to minutes.toString()))
                    }
                    Napier.i("Sleep timer started: ${durationMs}ms", tag = "PlayerViewModel")
                },
                onFailure = { e ->
                    Napier.e("Failed to start sleep timer: ${e.message}", tag = "PlayerViewModel")
                }
            )
        }
    }

    override fun extendSleepTimer(additionalMs: Long) {
        viewModelScope.launch {
            audioPlayer.sleepTimer.addTime(additionalMs)
        }
    }

    private companion object {
        private const val TAG = "PlayerVM"
    }
}
