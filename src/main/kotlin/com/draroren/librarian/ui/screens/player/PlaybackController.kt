/*
 * Declares, without implementing, the actions a player screen can request: transport, panels, a
 * held five-x seek, display modes and voice commands. Only signatures are given, so any rule on
 * ranges, call order or failure belongs to the implementing class.
 */
package com.draroren.librarian.ui.screens.player

/** User-driven playback actions. */
interface PlaybackController {
    // Transport
    fun togglePlayPause()
    fun previousChapter()
    fun nextChapter()
    fun skipBackward(seconds: Int)
    fun skipForward(seconds: Int)
    fun seekToPosition(position: Float)
    /**
     * Unlike seekToPosition, this takes a position within the chapter, also as a Float.
     */
    fun seekToChapterPosition(chapterPosition: Float)

    // Panels
    fun createBookmark()
    fun openNotes()
    fun openBookmarks()
    fun openChapters()
    fun openSpeedSelector()
    fun openSleepTimer()

    // Five-x seek
    fun start5xForwardSpeed()
    /**
     * Each start5x method has a matching stop, and nothing here makes callers pair them.
     */
    fun stop5xForwardSpeed()
    fun start5xBackwardSpeed()
    fun stop5xBackwardSpeed()

    // Modes & overlays
    fun enterDriveMode()
    fun exitDriveMode()
    fun toggleDriveModeBrightness()
    fun openCoverFullscreen()
    fun toggleTimeMode()
    fun toggleChapterTimeMode()
    fun toggleJumpLock()
    /**
     * The screen id is a plain String, so an unknown id is not caught at compile time.
     */
    fun showScreen(id: String)
    fun openLinkedFileNote(noteId: Int)

    // Voice commands
    fun play()
    fun pause()
    fun seekToChapterIndex(index: Int)
    fun seekToChapterName(name: String)
    fun switchToBookByName(name: String)
    fun setSpeed(speed: Float)
    /**
     * setSpeed takes an absolute speed, while adjustSpeed takes a relative delta.
     */
    fun adjustSpeed(delta: Float)
    fun setSleepTimerMinutes(minutes: Int)
    fun cancelSleepTimer()
    fun showVoiceHelp()
    fun listBooks()
    fun announceCurrentBook()
    fun listInProgressBooks()
    fun searchBooks(query: String)
    fun bookDetails(name: String)
    fun voiceCommand()
    fun startBugReport()
}
