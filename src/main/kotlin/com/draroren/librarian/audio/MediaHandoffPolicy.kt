package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.PlaybackState

/**
 * Picks a controls mode; rules are tried in order and the first match wins.
 */
fun resolveMediaControlsMode(
    state: PlaybackState,
    hasBook: Boolean,
    pausedElapsedMs: Long,
    resumptionAvailable: Boolean,
    handoffDelayMs: Long,
): MediaControlsMode =
    when {
        !hasBook -> MediaControlsMode.STOP
        state == PlaybackState.ERROR -> MediaControlsMode.STOP
        state == PlaybackState.PLAYING -> MediaControlsMode.ACTIVE_NOTIFICATION
        // Any state besides PLAYING and ERROR reaches here; with a 5000ms delay, 3000ms elapsed
        // stays ACTIVE_NOTIFICATION, while 6000ms falls to HAND_OFF or STOP.
        pausedElapsedMs < handoffDelayMs -> MediaControlsMode.ACTIVE_NOTIFICATION
        resumptionAvailable -> MediaControlsMode.HAND_OFF
        else -> MediaControlsMode.STOP
    }
