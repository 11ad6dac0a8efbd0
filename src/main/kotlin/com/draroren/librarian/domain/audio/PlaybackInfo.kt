package com.draroren.librarian.domain.audio

import com.draroren.librarian.domain.model.Book

/**
 * Snapshot of player state whose defaults describe an idle player with no book. Because of the
 * FloatArray, equals compares waveformData by reference.
 */
data class PlaybackInfo(
    val book: Book? = null,
    val state: PlaybackState = PlaybackState.IDLE,
    val currentPositionMs: Long = 0,
    val durationMs: Long = 0,
    val currentChapter: Chapter? = null,
    val playbackSpeed: Float = 1.0f,
    val pitchSemitones: Float = 0f,
    val isLoading: Boolean = false,
    val error: String? = null,
    // Position and duration measured across the whole book rather than the current file.
    val totalBookPositionMs: Long = 0,
    val totalBookDurationMs: Long = 0,
    // Optional waveform data for the current track. Null when not available
    val waveformData: FloatArray? = null
)
