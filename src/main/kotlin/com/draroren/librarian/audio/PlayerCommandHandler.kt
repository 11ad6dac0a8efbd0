/*
 * Declares the commands a player must handle: play and pause, time and chapter skips, seeking,
 * speed, a sleep timer, a suspending shutdown pause, and recording that play started.
 */
package com.draroren.librarian.audio

interface PlayerCommandHandler {
    fun skipForward(seconds: Int = 30)
    fun skipBackward(seconds: Int = 30)
    fun nextChapter()
    fun previousChapter()
    fun play()
    fun pause()
    suspend fun pauseAndPersistForShutdown()
    fun togglePlayPause()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun startSleepTimer(durationMs: Long)
    fun extendSleepTimer(additionalMs: Long)
    fun cancelSleepTimer()
    fun recordPlayStarted()
}
