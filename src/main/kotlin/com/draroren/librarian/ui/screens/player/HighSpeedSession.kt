/*
 * Private record of whether playback was running before a high-speed session, and the playback
 * state it targets.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.PlaybackState

private data class HighSpeedSession(
    val wasPlayingBefore: Boolean,
    val targetState: PlaybackState,
    val completionTimeMs: Long = 0L
)
