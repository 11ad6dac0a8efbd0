/*
 * When this composable leaves composition or the controller instance changes, restores the
 * controller's recognition callback to the one held before this screen.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.draroren.librarian.ui.voice.VoiceCommandController

@Composable
internal fun VoiceRecognitionDisposable(
    voiceCommandController: VoiceCommandController,
    previousOnRecognized: ((String) -> Unit)?,
) = DisposableEffect(voiceCommandController) {
    onDispose {
        // With no earlier callback, recognized text is ignored.
        voiceCommandController.onRecognized = previousOnRecognized ?: {}
    }
}
