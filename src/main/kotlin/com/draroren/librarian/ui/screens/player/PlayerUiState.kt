package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.ListeningSession

/**
 * UI state for the Player screen.
 *
 * @property playbackInfo Current playback information
 * @property chapters List of chapters
 * @property bookmarks List of bookmarks
 * @property sessions List of listening sessions
 * @property historyEvents List of history events
 * @property isLoadingBook Whether a book is being loaded
 * @property isLoadingBookmarks Whether bookmarks are being loaded
 * @property isLoadingSessions Whether sessions are being loaded
 * @property isLoadingHistory Whether history is being loaded
 * @property error General error message
 * @property playerError Player-specific error
 * @property lastLoadedBook Most recently loaded book
 * @property showSpeedSelector Whether the speed selector is shown
 * @property isDriveModeActive Whether Drive Mode is active
 * @property driveModeIsBrightTheme Whether Drive Mode theme is light (true) or dark (false)
 * @property optimisticPlaybackState Optimistic playback state for immediate UI feedback
 * @property isHighSpeedSeeking Whether high-speed seeking is active
 * @property stateBeforeHighSpeedSeek Playback state before high-speed seek started
 * @property showSleepTimer Whether the sleep timer is shown
 * @property showBookmarks Whether bookmarks are shown
 * @property showCreateBookmark Whether create bookmark is shown
 * @property showChapterSelector Whether the chapter selector is shown
 * @property nextBookInSeries Next book in series
 * @property authorBooksForContinuation Books by the same author for continuation
 * @property finishedBookAuthorId Author ID of the finished book
 * @property finishedBookAuthorName Author name of the finished book
 * @property finishedBookSeriesId Series ID of the finished book
 * @property finishedBookSeriesName Series name of the finished book
 * @property showContinueSeriesPrompt Whether to show the Continue Series prompt
 * @property showProgressConflictPrompt Whether to show the progress conflict prompt
 * @property remoteProgressPosition Position on remote/server
 * @property localProgressPosition Position on local device
 * @property remoteProgressTimestamp When the remote progress was last updated
 * @property badgeNotification Badge notification text
 * @property completionSummary Book completion summary
 * @property isLoadingCompletionSummary Whether the completion summary is being loaded
 * @property showFindCoverPrompt Whether the Find Cover prompt is shown
 * @property showCoverFullscreen Whether cover is displayed fullscreen
 * @property showPlayerMenu Whether the player menu is shown
 * @property showBugReport Whether bug report is shown
 */
data class PlayerUiState(
    val playbackInfo: PlaybackInfo = PlaybackInfo(),
    val chapters: List<Chapter> = emptyList(),
    val bookmarks: List<Bookmark> = emptyList(),
    val sessions: List<ListeningSession> = emptyList(),
    val historyEvents: List<HistoryEventInfo> = emptyList(),
    val isLoadingBook: Boolean = false,
    val isLoadingBookmarks: Boolean = false,
    val isLoadingSessions: Boolean = false,
    val isLoadingHistory: Boolean = false,
    val error: String? = null,
    val playerError: PlayerError? = null,
    val lastLoadedBook: Book? = null,
    val showSpeedSelector: Boolean = false,
    val isDriveModeActive: Boolean = false,
    val driveModeIsBrightTheme: Boolean = false,
    val optimisticPlaybackState: PlaybackState? = null,
    val isHighSpeedSeeking: Boolean = false,
    val stateBeforeHighSpeedSeek: PlaybackState? = null,
    val showSleepTimer: Boolean = false,
    val showBookmarks: Boolean = false,
    val showCreateBookmark: Boolean = false,
    val showChapterSelector: Boolean = false,
    val nextBookInSeries: Book? = null,
    val authorBooksForContinuation: List<Book> = emptyList(),
    val finishedBookAuthorId: Int? = null,
    val finishedBookAuthorName: String? = null,
    val finishedBookSeriesId: Int? = null,
    val finishedBookSeriesName: String? = null,
    val showContinueSeriesPrompt: Boolean = false,
    val showFindCoverPrompt: Boolean = false,
    val showProgressConflictPrompt: Boolean = false,
    val remoteProgressPosition: Long? = null,
    val localProgressPosition: Long? = null,
    val remoteProgressTimestamp: Long? = null,
    val remoteDeviceName: String? = null,
    val remoteDeviceId: String? = null,
    val badgeNotification: String? = null,
    val badgeNotificationIcon: String? = null,
    val completionSummary: BookCompletionSummary? = null,
    val isLoadingCompletionSummary: Boolean = false,
    val showCoverFullscreen: Boolean = false,
    val showPlayerMenu: Boolean = false,
    val canUndoJump: Boolean = false,
    val detailsBookId: Int? = null,
    val activeSkinId: String = "",
    val activeSkinDisplayName: String = "",
    val showBugReport: Boolean = false,
    val shakePositionMessage: String? = null,
    val isJumpLocked: Boolean = false,
    val isDriveModeLocked: Boolean = false,
    val isRestoring: Boolean = false,
    val loadingMessage: String? = null,
    val otherActiveBook: Book? = null,
    val otherActiveBookProgress: Float? = null,
    val otherActiveBookPosition: Long? = null,
    val otherActiveBookCoverPath: String? = null,
    val isExtractingCover: Boolean = false,
    val pendingOperation: String? = null
) {
    /**
     * Effective playback state for UI display.
     * Returns the state from before high-speed seeking if set, else the optimistic
     * state if set, otherwise the actual state.
     */
    val effectivePlaybackState: PlaybackState
        get() = stateBeforeHighSpeedSeek ?: optimisticPlaybackState ?: playbackInfo.state
}
