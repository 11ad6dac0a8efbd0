/*
 * Playback failures, all Exception subclasses so they fit Result.failure; only UnknownError
 * carries its own message.
 */
package com.draroren.librarian.domain.audio

sealed class AudioPlayerError : Exception() {
    object NoBookLoaded : AudioPlayerError()
    object FileNotFound : AudioPlayerError()
    object FilesMissing : AudioPlayerError()
    object UnsupportedFormat : AudioPlayerError()
    object PlaybackError : AudioPlayerError()
    data class UnknownError(override val message: String) : AudioPlayerError()
}
