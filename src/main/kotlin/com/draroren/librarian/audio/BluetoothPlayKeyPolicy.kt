package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.PlaybackState

/** Minimum steady playback time before a Bluetooth PLAY key may act as pause. */
internal const val BLUETOOTH_PLAY_AS_PAUSE_MIN_PLAYING_MS = 10_000L

/**
 * Any state other than PLAYING resumes. While playing, PLAY pauses only if it came from the
 * Bluetooth stack after 10 s of playing and 10 s since the last PLAY key; otherwise it is ignored.
 */
internal fun resolveBluetoothPlayKey(
    state: PlaybackState,
    fromBluetoothStack: Boolean,
    playingForMs: Long,
    sinceLastPlayKeyMs: Long,
): BluetoothPlayKeyAction {
    if (state != PlaybackState.PLAYING) {
        return BluetoothPlayKeyAction.RESUME
    }
    // Only treat PLAY as pause once playback and the previous PLAY key have both settled.
    val settled =
        playingForMs >= BLUETOOTH_PLAY_AS_PAUSE_MIN_PLAYING_MS &&
            sinceLastPlayKeyMs >= BLUETOOTH_PLAY_AS_PAUSE_MIN_PLAYING_MS
    return if (fromBluetoothStack && settled) {
        BluetoothPlayKeyAction.PAUSE
    } else {
        BluetoothPlayKeyAction.IGNORE
    }
}
