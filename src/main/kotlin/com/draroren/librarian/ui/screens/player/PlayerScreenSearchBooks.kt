package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBookQueries

/** Searches the library for the query text and speaks/shows the outcome. */
suspend fun speakSearchBooks(
  query: String,
  playerViewModel: PlayerViewModel,
  textToSpeaker: TextToSpeaker,
  snackbarHostState: SnackbarHostState,
) {
  val books = playerViewModel.getLibraryBooks()
  // The query goes through unchanged, and matching happens against every library book. Speech
  // precedes showSnackbar, which suspends until dismissed.
  val summary = VoiceBookQueries.announceSearchResults(query, books)

  // Speak the result back to the user.
  textToSpeaker.speak(summary)

  // Display the same summary in a Snackbar for a visual cue.
  snackbarHostState.showSnackbar(summary)
}
