/*
 * Defines one-shot speech recognition: the bug-report wizard suspends until onResult delivers the
 * recognized text, or null, which ends the wizard.
 */
package com.draroren.librarian.ui.voice

interface VoiceRecognizer {
    val isSupported: Boolean
    fun startListening(onResult: (String?) -> Unit)
}
