/*
 * Contract for a book playback engine. Callers load a Book, then drive transport, seeking, speed
 * and chapter moves. These are suspend calls that report failure through Result, while the current
 * state streams from playbackInfo.
 */
package com.draroren.librarian.domain.audio

import com.draroren.librarian.domain.model.Book
import kotlinx.coroutines.flow.StateFlow

interface AudioPlayer {
    val playbackInfo: StateFlow<PlaybackInfo>
    /**
     * Defaults to false, so an implementation that leaves this alone never reports a book as
     * loading.
     */
    val isLoadingBook: Boolean get() = false
    val sleepTimer: SleepTimer

    suspend fun loadBook(book: Book): Result<Unit>
    suspend fun play(): Result<Unit>
    suspend fun pause(): Result<Unit>
    suspend fun stop(): Result<Unit>
    suspend fun seekTo(positionMs: Long): Result<Unit>
    /**
     * Both skip directions default to 30000 ms, that is 30 seconds.
     */
    suspend fun skipForward(amountMs: Long = 30000): Result<Unit>
    suspend fun skipBackward(amountMs: Long = 30000): Result<Unit>
    suspend fun setSkipSilences(enabled: Boolean): Result<Unit>
    suspend fun setPlaybackSpeed(speed: Float): Result<Unit>
    suspend fun setPlaybackSpeed(speed: Float, isHighSpeedSeeking: Boolean): Result<Unit>
    suspend fun nextChapter(): Result<Unit>
    suspend fun previousChapter(): Result<Unit>
    suspend fun getChapters(): List<Chapter>
    suspend fun release()

    // EQ and Processing
    suspend fun setVoiceBoost(boostDb: Int): Result<Unit> = Result.success(Unit)
    /**
     * Like setVoiceBoost, these defaults report success without doing anything, and
     * extractWaveform yields null, so implementations may skip them.
     */
    suspend fun setEqualizer(settings: EqualizerSettings): Result<Unit> = Result.success(Unit)
    suspend fun setPitch(semitones: Float): Result<Unit> = Result.success(Unit)
    suspend fun extractWaveform(): FloatArray? = null
}
