package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import io.github.aakira.napier.Napier

/**
 * Mapper that combines playback info with chapter data and existing UI state
 * to produce an updated [PlayerUiState].
 *
 * Handles:
 *  - Logging of incoming book updates from the audio player.
 *  - Keeping the previous playback state while play/pause history is suppressed.
 *  - Clearing the loading flag once real book data arrives.
 */
class PlayerUiStateMapper(
    private val viewModel: PlayerViewModel
) {
    fun map(
        playbackInfo: PlaybackInfo,
        chapters: List<Chapter>,
        uiState: PlayerUiState
    ): PlayerUiState {
        // This reads the raw emission; a non-null book clears the flag only if it is the book being loaded.
        val shouldClearLoading = uiState.isLoadingBook && playbackInfo.book != null &&
            (uiState.lastLoadedBook == null || playbackInfo.book?.id == uiState.lastLoadedBook?.id)
        val incomingBook = playbackInfo.book
        val incomingBookId = incomingBook?.id
        // The log fires once per change of book id, not on every emission.
        if (incomingBook != null && incomingBookId != viewModel.lastLoggedPlaybackBookId) {
            Napier.i(
                "PlaybackInfo book updated: id=${incomingBook.id}, title='${incomingBook.title}', " +
                    "contentPath='${incomingBook.contentPath}', localCoverPath='${incomingBook.localCoverPath}'",
                tag = "PlayerVM"
            )
            viewModel.lastLoggedPlaybackBookId = incomingBookId
        }

        // Suppression is checked before the loading substitution. Only the state is kept from the
        // old info; every other field comes from the new emission.
        val effectivePlaybackInfo = if (viewModel.suppressPlayPauseHistory.value) {
            playbackInfo.copy(
                state = uiState.playbackInfo.state
            )
        } else if (uiState.isLoadingBook && uiState.lastLoadedBook != null) {
            // While a book is loading, emissions for a different book are replaced by the
            // loaded book in LOADING state.
            if (playbackInfo.book?.id != uiState.lastLoadedBook.id) {
                uiState.playbackInfo.copy(
                    book = uiState.lastLoadedBook,
                    state = PlaybackState.LOADING,
                    error = null
                )
            } else {
                // Emission for the loading book itself is passed through.
                playbackInfo
            }
        } else playbackInfo

        // A stored playerError message wins. Otherwise the error comes from the raw emission, not
        // from the effective info.
        return uiState.copy(
            playbackInfo = effectivePlaybackInfo,
            chapters = chapters,
            isLoadingBook = if (shouldClearLoading) false else uiState.isLoadingBook,
            error = uiState.playerError?.message ?: playbackInfo.error
        )
    }
}
