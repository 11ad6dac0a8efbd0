/*
 * Does the same for the three skip-button flags: the matching key's flag gets newValue on a copy,
 * which the settings manager then receives.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.PlayerCustomization
import com.draroren.librarian.domain.settings.SettingsManager

suspend fun updateSkipVisibility(
    settingName: String,
    skip10Seconds: String,
    current: PlayerCustomization,
    newValue: Boolean,
    skip1Minute: String,
    skip10Minutes: String,
    settingsManager: SettingsManager
) {
    val updated: PlayerCustomization = when (settingName) {
        skip10Seconds -> current.copy(showSkip10Seconds = newValue)
        skip1Minute -> current.copy(showSkip1Minute = newValue)
        skip10Minutes -> current.copy(showSkip10Minutes = newValue)
        else -> current
    }

    // Called even when no key matched, so the manager always gets a write.
    settingsManager.updatePlayerCustomization(updated)
}
