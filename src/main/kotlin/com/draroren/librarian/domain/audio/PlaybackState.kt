/*
 * Lists the six states a player can report, from idle to error.
 */
package com.draroren.librarian.domain.audio

enum class PlaybackState {
    IDLE,
    LOADING,
    PLAYING,
    PAUSED,
    STOPPED,
    ERROR
}
