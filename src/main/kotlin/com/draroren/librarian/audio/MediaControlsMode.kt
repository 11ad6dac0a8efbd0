/*
 * Three outcomes that resolveMediaControlsMode picks between.
 */
package com.draroren.librarian.audio

enum class MediaControlsMode {
    ACTIVE_NOTIFICATION,
    HAND_OFF,
    STOP,
}
