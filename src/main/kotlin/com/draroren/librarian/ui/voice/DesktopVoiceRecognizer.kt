/*
 * Supplies a desktop VoiceRecognizer that reports no support and answers every listening request
 * with no result.
 */
package com.draroren.librarian.ui.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.aakira.napier.Napier

@Composable
fun createVoiceRecognizer(): VoiceRecognizer {
    return remember {
        object : VoiceRecognizer {
            override val isSupported: Boolean = false

            override fun startListening(onResult: (String?) -> Unit) {
                Napier.d("Voice commands are not supported on Desktop", tag = "DesktopVoiceRecognizer")
                // The callback fires synchronously, before startListening returns, with null as
                // the result.
                onResult(null)
            }
        }
    }
}
