/*
 * Switches playback by pausing when the state is PLAYING and playing otherwise, logging an
 * analytics event before play. A failed result becomes a PlayerError written into the UI state. A
 * thrown exception is only logged. Both failure paths clear pendingOperation.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.AudioPlayerError
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.update

internal suspend fun PlayerViewModel.togglePlayPauseAction(
    currentState: PlaybackState,
    currentBook: Book
) {
    try {
        // Any state other than PLAYING leads to play.
        val result = if (currentState == PlaybackState.PLAYING) {
            audioPlayer.pause()
        } else {
            // A blank title is sent as "unknown", and nothing is sent when analyticsService is
            // null.
            analyticsService?.logEvent(
                "start_playing",
                mapOf("book_title" to currentBook.title.ifBlank { "unknown" })
            )
            audioPlayer.play()
        }

        // Only file-not-found and unsupported-format errors get their own messages and codes, and
        // only an unsupported format is marked not retryable.
        result.onFailure { error ->
            val playerError = when (error) {
                is AudioPlayerError.FileNotFound -> PlayerError(
                    message = getString("player_error_file_not_found"),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "FILE_NOT_FOUND"
                )
                is AudioPlayerError.UnsupportedFormat -> PlayerError(
                    message = getString("player_error_unsupported_format"),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = false,
                    errorCode = "UNSUPPORTED_FORMAT"
                )
                else -> PlayerError(
                    message = UserErrors.message(error),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "PLAYBACK_ERROR"
                )
            }
            _uiState.update {
                it.copy(
                    error = playerError.message,
                    playerError = playerError,
                    pendingOperation = null
                )
            }
        }
    } catch (error: Exception) {
        Napier.e("Failed to toggle playback", error, "PlayerVM")
        // The error fields are left unchanged here, so an exception shows no message to the user.
        _uiState.update { it.copy(pendingOperation = null) }
    }
}
