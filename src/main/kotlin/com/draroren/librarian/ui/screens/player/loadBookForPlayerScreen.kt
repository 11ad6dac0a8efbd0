/*
 * Picks how the player screen gets its book by testing four cases in order: a requested book id, a
 * directory path, restoring the last played book, or keeping what is already loaded. Each load
 * case compares the request with the book in the current UI state, so a request that matches the
 * loaded book causes no reload. It is a suspend function because the restore path awaits its
 * result before deciding on auto-play.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draroren.librarian.domain.settings.AppSettings
import io.github.aakira.napier.Napier

/**
 * Loads the book for the player screen based on the provided parameters.
 * Handles restoring last played book when no parameters are provided.
 */
internal suspend fun loadBookForPlayerScreen(
    bookId: Int?,
    directoryPath: String?,
    startPositionMs: Long?,
    playerViewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    settings: State<AppSettings>,
    noSavedBook: MutableState<Boolean>
) {
    Napier.d("EKT \uD83D\uDD04 STEP 1: PlayerScreen2 - Starting, bookId=$bookId, directoryPath=$directoryPath", tag = "PlayerScreen2")

    when {
        // Example: bookId 5, with book 5 loaded and no start position, skips this case. Given a
        // start position, it reloads book 5 so playback begins at that point.
        bookId != null && (uiState.value.playbackInfo.book?.id != bookId || startPositionMs != null) -> {
            val autoStart = settings.value.autoStartPlayback
            Napier.i("EKT \uD83D\uDD04 STEP 2: Loading book by ID: $bookId, startPosition=$startPositionMs, autoPlay=$autoStart", tag = "PlayerScreen2")
            playerViewModel.loadBookById(bookId, startPositionMs, autoPlay = autoStart)
        }
        // This is reached only when bookId is null or already matches with no start position. A
        // path that equals the loaded book's contentPath falls through.
        directoryPath != null && uiState.value.playbackInfo.book?.contentPath != directoryPath -> {
            Napier.i("EKT \uD83D\uDD04 STEP 2: Loading book from directory: $directoryPath", tag = "PlayerScreen2")
            playerViewModel.loadBookFromDirectory(directoryPath)
        }
        // This runs only with no parameters and nothing loaded. With no parameters and a book
        // already loaded, control goes to the last case.
        uiState.value.playbackInfo.book == null && bookId == null && directoryPath == null -> {
            Napier.i("EKT \uD83D\uDD04 STEP 2: No params, restoring last played book", tag = "PlayerScreen2")
            // The awaited value is true when there is no saved book, and it is stored so the
            // screen can react to that.
            noSavedBook.value = playerViewModel.restoreLastPlayedBook().await()
            // "Start playing when the app opens": the restored book plays, once per run.
            if (!noSavedBook.value && settings.value.autoStartPlayback && !playerViewModel.hasAutoStarted) {
                // Marking before play makes the hasAutoStarted check stop any later restore
                // through this view model from starting playback again.
                playerViewModel.markAutoStarted()
                playerViewModel.play()
            }
        }
        else -> {
            Napier.d("EKT \uD83D\uDD04 STEP 2: Book already loaded: ${uiState.value.playbackInfo.book?.title}", tag = "PlayerScreen2")
        }
    }
}
