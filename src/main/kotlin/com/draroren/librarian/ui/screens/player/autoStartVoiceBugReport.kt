/*
 * Starts the spoken bug-report wizard once, when a one-shot flag is set, and leaves the rest to a
 * coroutine. The coroutine builds a wizard from the recognizer, speaker and tone player. While it
 * runs, the wizard's callbacks mirror its listening state into the command controller and its
 * current answers into the caller's MutableStates. A finished draft is sent through the view
 * model, and the outcome lands in submitResult. The flag is cleared before the launch, so only the
 * call that saw it true starts a wizard.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.feedback.FeedbackCategory
import com.draroren.librarian.ui.voice.ListeningTonePlayer
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceBugReportWizard
import com.draroren.librarian.ui.voice.VoiceCommandController
import com.draroren.librarian.ui.voice.VoiceRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Auto-launches the voice bug report wizard when [autoStartVoiceBugReport] is true.
 */
internal fun autoStartVoiceBugReport(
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
    if (autoStartVoiceBugReport.value) {
        // Clearing the flag first means a repeat call with the same state, such as on
        // recomposition, finds false and does not open a second wizard.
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

/**
 * Runs the spoken bug-report wizard (its answers fill the report fields and the listening flag
 * follows the wizard), then submits the report and stores the outcome in [submitResult].
 */
private fun startVoiceBugReport(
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
    submitResult: MutableState<Pair<Boolean, String>?>,
) {
    // The call returns at once; the questions, the answers and the submission all happen later
    // inside this coroutine in the caller's scope.
    scope.launch {
        // The callbacks write straight into the caller's states, so the listening indicator and
        // the report fields follow the wizard while it is still asking.
        val wizard = VoiceBugReportWizard(
            voiceWizardRecognizer,
            textToSpeaker,
            voiceWizardTonePlayer,
            onListeningChanged = { voiceCommandController.isListening = it },
            onFieldsUpdated = { category, message, related, full ->
                voiceCategory.value = category
                voiceMessage.value = message
                voiceIncludeRelatedData.value = related
                voiceIncludeFullData.value = full
            },
        )
        // A null result ends the coroutine with no submission, and submitResult is left unchanged.
        // The title is null when no book is loaded, and hasLogs is passed as true on every call.
        val draft = wizard.run(playbackInfo.book?.title, hasLogs = true) ?: return@launch
        // The outcome is stored as a pair with a null error turned into an empty string. For
        // example, success with no error gives (true, "").
        playerViewModel.submitBugReport(draft.category, draft.message, draft.includeRelatedData, draft.includeFullData) { ok, error ->
            submitResult.value = ok to (error ?: "")
        }
    }
}
