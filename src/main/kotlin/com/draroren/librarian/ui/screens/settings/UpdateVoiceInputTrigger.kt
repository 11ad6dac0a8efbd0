/*
 * Hands the chosen voice input trigger directly to the settings manager to be saved.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.VoiceInputTrigger

suspend fun updateVoiceInputTrigger(settingsManager: SettingsManager, trigger: VoiceInputTrigger) {
    settingsManager.updateVoiceInputTrigger(trigger)
}
