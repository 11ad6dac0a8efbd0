package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.SleepTimer
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.feedback.FeedbackCategory
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
    private val settingsManager: SettingsManager,
    private val bugReportManager: BugReportManager? = null
) : ViewModel(), PlayerCommandHandler {
    private val _uiState = MutableStateFlow(PlayerUiState())

    val sleepTimer: SleepTimer
        get() = audioPlayer.sleepTimer

    override fun cancelSleepTimer() {
        viewModelScope.launch {
            audioPlayer.sleepTimer.cancel()
        }
    }

    fun showBugReportDialog() {
        _uiState.value = _uiState.value.copy(showBugReportDialog = true)
    }

    /**
     * Reports false when no bug report manager was provided.
     */
    fun hasDownloadTrouble(): Boolean = bugReportManager?.hasDownloadTrouble() ?: false

    fun hideBugReportDialog() {
        _uiState.value = _uiState.value.copy(showBugReportDialog = false)
    }

    fun submitBugReport(
        category: FeedbackCategory,
        message: String,
        includeRelatedData: Boolean,
        includeFullData: Boolean,
        onResult: (success: Boolean, error: String?) -> Unit
    ) {
        // onResult runs on the main dispatcher of viewModelScope and is never called if the
        // ViewModel is cleared before submit finishes.
        viewModelScope.launch {
            val bm = bugReportManager
            // Without a manager, the caller still gets a failure callback instead of silence.
            if (bm == null) {
                onResult(false, "Feedback not available")
                return@launch
            }
            // submit already reports failure through its Result
            val result = bm.submit(category, message, includeRelatedData, includeFullData)
            if (result.isSuccess) {
                onResult(true, null)
            } else {
                onResult(false, UserErrors.message(result.exceptionOrNull()))
            }
        }
    }

    fun dismissShakePosition() {
        _uiState.value = _uiState.value.copy(shakePosition = null)
    }

    fun showBookmarks() {
        // Both loading flags are set before the loads start, so the opened list shows loading
        // instead of empty or old entries.
        _uiState.value = _uiState.value.copy(
            isLoadingBookmarks = true,
            isLoadingHistoryEvents = true,
            showBookmarksList = true
        )
        loadBookmarks()
        loadHistoryEvents(false)
    }

    fun hideBookmarks() {
        _uiState.value = _uiState.value.copy(showBookmarksList = false)
    }

    fun showCreateBookmark() {
        _uiState.value = _uiState.value.copy(showCreateBookmark = true)
    }

    fun hideCreateBookmark() {
        _uiState.value = _uiState.value.copy(showCreateBookmark = false)
    }

    fun showChapterSelector() {
        _uiState.value = _uiState.value.copy(showChapterSelector = true)
    }

    fun hideChapterSelector() {
        _uiState.value = _uiState.value.copy(showChapterSelector = false)
    }

    fun seekToChapter(chapter: Chapter) {
        viewModelScope.launch {
            val st = _uiState.value
            // Read before seekTo so the history event records the pre-jump position and speed
            // rather than the chapter start.
            val fromMs = st.playbackInfo.totalBookPositionMs
            val speed = st.playbackInfo.playbackSpeed
            val targetMs = clampSeekPosition(chapter.startTimeMs)

            audioPlayer.seekTo(targetMs)
            // Logs targetMs, not chapter.startTimeMs, so the history matches the clamped position
            // the player was sent to.
            addHistoryEvent(
                HistoryEventType.CHAPTER_JUMP,
                mapOf(
                    "chapter_title" to chapter.title,
                    "chapter_index" to chapter.index.toString(),
                    "from_position" to fromMs.toString(),
                    "to_position" to targetMs.toString(),
                    "speed" to speed.toString()
                ),
                targetMs
            )
            // Runs only after the seek and history call return, so the selector stays open until
            // both finish.
            hideChapterSelector()
        }
    }

    /**
     * Enter drive mode and persist the drive mode settings.
     * @param isBrightTheme whether drive mode uses the bright theme
     */
    fun enterDriveMode(isBrightTheme: Boolean = false) {
        // State changes at once so the UI switches immediately; the settings write follows in a
        // coroutine.
        _uiState.value = _uiState.value.copy(
            isDriveModeActive = true,
            driveModeBrightTheme = isBrightTheme
        )
        viewModelScope.launch {
            settingsManager.updateDriveModeActive(true)
            settingsManager.updateDriveModeBrightTheme(isBrightTheme)
        }
        getActionTracker()?.trackDriveModeActivated()
    }

    /**
     * Exit drive mode - return to normal player UI.
     */
    fun exitDriveMode() {
        _uiState.value = _uiState.value.copy(isDriveModeActive = false)
        viewModelScope.launch {
            settingsManager.updateDriveModeActive(false)
        }
    }

}
