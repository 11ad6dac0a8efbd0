package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.feedback.FeedbackCategory
import com.draroren.librarian.ui.voice.ListeningTonePlayer
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceCommandController
import com.draroren.librarian.ui.voice.VoiceRecognizer
import kotlinx.coroutines.CoroutineScope

/**
 * Auto-launches the voice bug report wizard when [autoStartVoiceBugReport] is true.
 */
private fun autoStartVoiceBugReport(
    autoStartVoiceBugReport: MutableState<Boolean>,
    scope: CoroutineScope,
    voiceWizardRecognizer: VoiceRecognizer,
    textToSpeaker: TextToSpeaker,
    voiceWizardTonePlayer: ListeningTonePlayer,
    playbackInfo: PlaybackInfo,
    voiceCommandController: VoiceCommandController,
    voiceCategory: MutableState<FeedbackCategory>,
    voiceMessage: MutableState<String>,
    voiceIncludeRelatedData: MutableState<Boolean>,
    voiceIncludeFullData: MutableState<Boolean>,
    playerViewModel: PlayerViewModel,
    submitResult: MutableState<Pair<Boolean, String>?>
) {
    // Does nothing when the flag is false, so calling this repeatedly is harmless.
    if (autoStartVoiceBugReport.value) {
        // The flag is cleared before the wizard starts, so any later call sees false. One request
        // therefore starts at most one wizard, even if this runs again before the wizard finishes.
        autoStartVoiceBugReport.value = false
        startVoiceBugReport(
            scope = scope,
            voiceWizardRecognizer = voiceWizardRecognizer,
            textToSpeaker = textToSpeaker,
            voiceWizardTonePlayer = voiceWizardTonePlayer,
            playbackInfo = playbackInfo,
            voiceCommandController = voiceCommandController,
            voiceCategory = voiceCategory,
            voiceMessage = voiceMessage,
            voiceIncludeRelatedData = voiceIncludeRelatedData,
            voiceIncludeFullData = voiceIncludeFullData,
            playerViewModel = playerViewModel,
            submitResult = submitResult
        )
    }
}
