/*
 * Supplies a desktop TextToSpeaker that reports no support and only logs the requested text at
 * debug level.
 */
package com.draroren.librarian.ui.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.aakira.napier.Napier

@Composable
fun createTextToSpeaker(): TextToSpeaker {
    return remember {
        object : TextToSpeaker {
            override val isSupported: Boolean = false

            override fun speak(text: String) {
                Napier.d("Text-to-speech is not supported on Desktop: \"$text\"", tag = "DesktopTextToSpeaker")
            }

            /**
             * Returns right after logging, since nothing plays that could be awaited.
             */
            override suspend fun speakAndAwait(text: String) {
                speak(text)
            }
        }
    }
}
