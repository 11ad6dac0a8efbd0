package com.draroren.librarian.ui

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.util.getPlatformName
import io.github.aakira.napier.Napier

/**
 * Checks for the last played book and updates the initial navigation route.
 *
 * @param playerStateManager [PlayerStateManager] providing access to player states.
 * @param audioPlayer [AudioPlayer] providing live playback information.
 * @param startDestinationRoute [MutableState] to update with the navigation route.
 * @param isAppInitializing [MutableState] controlling the app loading state.
 */
internal suspend fun checkLastPlayedBook(
    playerStateManager: PlayerStateManager,
    audioPlayer: AudioPlayer,
    startDestinationRoute: MutableState<String>,
    isAppInitializing: MutableState<Boolean>,
) {
    try {
        val lastPlayedState =
            playerStateManager.getLastPlayedBook()
        val playbackInfo = audioPlayer.playbackInfo.value
        // Live playback wins over the saved last-played book, so an open session goes to the
        // player route without a book id.
        if (playbackInfo.book != null) {
            startDestinationRoute.value = Screen.Player.route
        } else if (lastPlayedState != null) {
            val platformName = getPlatformName()
            // Desktop gets the plain player route; other platforms get a route that carries the
            // saved book id.
            startDestinationRoute.value =
                if (platformName == "desktop") {
                    Screen.Player.route
                } else {
                    Screen.player(lastPlayedState.bookId)
                }
        }
    } catch (e: Exception) {
        Napier.e("Failed to check last played book: ${e.message}", tag = "LibrarianApp")
    }
    // Sits outside the try, so loading ends even after a caught exception, with the route left as
    // it was.
    isAppInitializing.value = false
}
