/*
 * Builds details about the named book from the view model's library list, speaks them, then shows
 * the same text in a snackbar.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBookQueries

internal suspend fun speakBookDetails(
    name: String,
    playerViewModel: PlayerViewModel,
    textToSpeaker: TextToSpeaker,
    snackbarHostState: SnackbarHostState,
) {
    val message = VoiceBookQueries.announceBookDetails(
        name,
        playerViewModel.getLibraryBooks(),
    )
    textToSpeaker.speak(message)
    // Suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar(message)
}
