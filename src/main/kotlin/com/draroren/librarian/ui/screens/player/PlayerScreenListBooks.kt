package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBookQueries

/** Lists all books aloud and shows the same summary in the Snackbar. */
suspend fun speakAllBooks(
  playerViewModel: PlayerViewModel,
  textToSpeaker: TextToSpeaker,
  snackbarHostState: SnackbarHostState,
) {
  // The whole library is fetched; the summary builder is passed all books, and this call spoke and
  // showed the result.
  val books = playerViewModel.getLibraryBooks()
  // Speech and Snackbar share this one string. Speech starts first because showSnackbar suspends
  // until the Snackbar is dismissed.
  val summary = VoiceBookQueries.announceAllBooks(books)

  // Speak the list of books out loud.
  textToSpeaker.speak(summary)

  // Display the same summary in a Snackbar for a visual cue.
  snackbarHostState.showSnackbar(summary)
}
