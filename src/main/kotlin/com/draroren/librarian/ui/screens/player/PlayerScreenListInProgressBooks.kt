package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBookQueries

/** Lists in-progress books aloud and shows the summary in a Snackbar. */
suspend fun speakInProgressBooks(
  playerViewModel: PlayerViewModel,
  textToSpeaker: TextToSpeaker,
  snackbarHostState: SnackbarHostState,
) {
  // The full book list is passed on, and the in-progress filtering happens inside
  // announceInProgressBooks.
  val books = playerViewModel.getLibraryBooks()
  // The same text is spoken and shown, so both always agree. Speech comes first because
  // showSnackbar suspends until dismissed.
  val summary = VoiceBookQueries.announceInProgressBooks(books)

  // Speak the list of in-progress books out loud.
  textToSpeaker.speak(summary)

  // Display the same summary in a Snackbar for a visual cue.
  snackbarHostState.showSnackbar(summary)
}
