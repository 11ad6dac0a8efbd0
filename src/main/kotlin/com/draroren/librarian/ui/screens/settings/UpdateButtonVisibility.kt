/*
 * Sets one button flag, chosen by setting key, on a copied customization and passes it to the
 * settings manager.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.PlayerCustomization
import com.draroren.librarian.domain.settings.SettingsManager

suspend fun updateButtonVisibility(
    settingName: String,
    showSpeedButton: String,
    current: PlayerCustomization,
    newValue: Boolean,
    showBookmarkButton: String,
    secondRowOfButtons: String,

    settingsManager: SettingsManager
) {
    // Keys match by string equality, first match winning; an unknown key still saves the unchanged
    // copy.
    val updated: PlayerCustomization = when (settingName) {
        showSpeedButton -> current.copy(showSpeedButton = newValue)
        showBookmarkButton -> current.copy(showBookmarkButton = newValue)
        secondRowOfButtons -> current.copy(showSecondButtonRow = newValue)
        else -> current
    }

    settingsManager.updatePlayerCustomization(updated)
}
