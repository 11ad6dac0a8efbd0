package com.draroren.librarian.ui.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared state for the app-wide voice command button: whether it is
 * currently listening, whether the help should be shown, how to start
 * listening, and who receives the recognized text.
 */
class VoiceCommandController {
    /**
     * Only code in this module may change it, so it follows the microphone owner.
     */
    var isListening by mutableStateOf(false)
        internal set

    var showHelp by mutableStateOf(false)

    // Set by the owner of the microphone; the no-op default is used until then.
    internal var startListening: () -> Unit = {}

    /**
     * Receives recognized text. The default discards it until a handler is set.
     */
    var onRecognized: (String) -> Unit = {}

    fun start() {
        startListening()
    }

    fun requestHelp() {
        showHelp = true
    }
}
