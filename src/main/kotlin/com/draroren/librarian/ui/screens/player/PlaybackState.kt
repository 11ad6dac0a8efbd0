/*
 * Holds one snapshot of the values a player view needs: book details and cover, progress as
 * display-ready strings and floats, chapter timing, sleep timer, waveform, notes and characters.
 * Every field has a default, so PlaybackState() is an empty idle state, and a new snapshot is
 * built with copy().
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote

@Immutable
data class PlaybackState(
    val bookTitle: String = "",
    val bookAuthor: String = "",
    val bookId: Int? = null,
    val localCoverPath: String? = null,
    val remoteCoverUrl: String? = null,
    val coverDominantColor: Color? = null,
    val currentTime: String = "0:00",
    val totalTime: String = "0:00",
    val position: Float = 0f,
    val isPlaying: Boolean = false,
    val speed: String = "1x",
    val timeRemaining: String = "0:00",
    val timeRemainingHuman: String = "0s",
    val chapterTitle: String = "",
    val chapterPosition: Float = 0f,
    val chapterCurrentTime: String = "0:00",
    val chapterTotalTime: String = "0:00",
    val chapterTimeRemaining: String = "0:00",
    val chapterTimeRemainingHuman: String = "0s",
    val timeRemainingLabel: String = "left",
    val waveformData: FloatArray? = null,
    val chapters: List<Chapter> = emptyList(),
    val totalDurationMs: Long = 0L,
    val showTimeRemaining: Boolean = false,
    val chapterTimeMode: Int = 0,
    val sleepTimeRemaining: String = "",
    val sleepTimeRemainingHuman: String = "",
    val sleepTimerActive: Boolean = false,
    val notes: List<BookNote> = emptyList(),
    val characters: List<BookCharacter> = emptyList(),
    val seriesCharacters: List<BookCharacter> = emptyList(),
    val currentPositionMs: Long? = null,
    val driveModeIsBrightTheme: Boolean = true,
    val contentPath: String? = null,
)
