package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.SleepTimerState
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.screens.notes.NotesUiState
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.formatDurationHuman
import com.draroren.librarian.ui.util.formatSpeedAdjustedDuration
import com.draroren.librarian.ui.util.formatTimeRemaining
import com.draroren.librarian.ui.util.formatTimeRemainingHuman
import com.draroren.librarian.ui.util.toSpeedString

/**
 * The live state a skin binds to: book and chapter times from [uiState], the time display modes
 * from [settings], the running [sleepTimer] and the book's [notes]. Times are book-wide, as the
 * controller's "seek:" fractions are, and shown at the playback speed like the bookmark rows.
 */
internal fun skinPlaybackState(
    uiState: PlayerUiState,
    settings: AppSettings,
    sleepTimer: SleepTimerState,
    notes: NotesUiState,
): PlaybackState {
    val info = uiState.playbackInfo
    // While a book loads, the player may not have emitted it yet.
    val book = info.book ?: uiState.lastLoadedBook
    val positionMs = info.currentPositionMs
    val totalMs = info.durationMs
    val speed = info.playbackSpeed
    val chapter = info.currentChapter
    // A position before the chapter start counts as its start.
    val chapterPositionMs = (positionMs - (chapter?.startTimeMs ?: 0L)).coerceAtLeast(0L)
    val chapterDurationMs = chapter?.durationMs ?: 0L
    return PlaybackState(
        bookTitle = book?.title ?: "",
        bookAuthor = book?.author ?: "",
        bookId = book?.id,
        localCoverPath = book?.localCoverPath,
        remoteCoverUrl = book?.coverUrl?.takeIf { it.isNotBlank() },
        currentTime = formatSpeedAdjustedDuration(positionMs, speed),
        totalTime = formatSpeedAdjustedDuration(totalMs, speed),
        position = if (totalMs > 0) (positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f,
        isPlaying = uiState.effectivePlaybackState == com.draroren.librarian.domain.audio.PlaybackState.PLAYING,
        speed = speed.toSpeedString(),
        timeRemaining = formatTimeRemaining(positionMs, totalMs, speed),
        timeRemainingHuman = formatTimeRemainingHuman(positionMs, totalMs, speed),
        chapterTitle = chapter?.title ?: "",
        chapterPosition = if (chapterDurationMs > 0) (chapterPositionMs.toFloat() / chapterDurationMs).coerceIn(0f, 1f) else 0f,
        chapterCurrentTime = formatSpeedAdjustedDuration(chapterPositionMs, speed),
        chapterTotalTime = formatSpeedAdjustedDuration(chapterDurationMs, speed),
        chapterTimeRemaining = formatTimeRemaining(chapterPositionMs, chapterDurationMs, speed),
        chapterTimeRemainingHuman = formatTimeRemainingHuman(chapterPositionMs, chapterDurationMs, speed),
        waveformData = info.waveformData,
        chapters = uiState.chapters,
        totalDurationMs = totalMs,
        showTimeRemaining = settings.skinPlayerShowTimeRemaining,
        chapterTimeMode = settings.skinPlayerChapterTimeMode,
        sleepTimeRemaining = if (sleepTimer.isActive) formatDuration(sleepTimer.remainingTimeMs) else "",
        sleepTimeRemainingHuman = if (sleepTimer.isActive) formatDurationHuman(sleepTimer.remainingTimeMs) else "",
        sleepTimerActive = sleepTimer.isActive,
        notes = notes.notes,
        characters = notes.characters,
        seriesCharacters = notes.seriesCharacters,
        currentPositionMs = positionMs,
        driveModeIsBrightTheme = uiState.driveModeIsBrightTheme,
        contentPath = book?.contentPath,
    )
}
