/*
 * Updates one of six boolean flags in the player UI configuration, picked by comparing a setting
 * key against six caller-supplied key strings, and saves the copy through the settings manager.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.PlayerUIConfiguration

suspend fun updateUiConfigurationFlag(
    settingName: String,
    showSecondaryControls: String,
    current: PlayerUIConfiguration,
    newValue: Boolean,
    showProgressBar: String,
    showChapterProgress: String,
    largeButtons: String,
    roundedCorners: String,
    compactLayout: String,
    settingsManager: SettingsManager,
) {
    val updated: PlayerUIConfiguration = when (settingName) {
        // Each key toggles the flag it is named after.
        showSecondaryControls -> current.copy(showSecondaryControls = newValue)
        showProgressBar -> current.copy(showProgressBar = newValue)
        showChapterProgress -> current.copy(showChapterProgress = newValue)
        largeButtons -> current.copy(largeButtons = newValue)
        // Here the key and property names differ: roundedCorners sets useRoundedCorners.
        roundedCorners -> current.copy(useRoundedCorners = newValue)
        compactLayout -> current.copy(compactLayout = newValue)
        else -> current
    }

    // An unmatched key leaves current unchanged but it is still passed on.
    settingsManager.updatePlayerUIConfiguration(updated)
}
