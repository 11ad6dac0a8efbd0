package com.draroren.librarian.ui.voice

/**
 * Common contract for text-to-speech output across platforms.
 */
interface TextToSpeaker {
    /** Whether text-to-speech is supported on this platform. */
    val isSupported: Boolean

    /** Speaks the given text immediately and returns without waiting. */
    fun speak(text: String)

    /** Speaks the given text and suspends until the utterance completes. */
    suspend fun speakAndAwait(text: String)
}
