package com.draroren.librarian.ui.voice

/**
 * Common contract for playing a short confirmation sound when voice recording starts.
 * Platform-specific implementations are provided via [createListeningTonePlayer].
 */
interface ListeningTonePlayer {
    /**
     * Plays a short audible tone to confirm that listening has started.
     */
    fun playListeningTone()
}
