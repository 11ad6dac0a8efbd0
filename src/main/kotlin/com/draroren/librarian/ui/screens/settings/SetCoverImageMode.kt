/*
 * Saves the chosen cover image mode into the player UI configuration through the settings manager.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.CoverImageMode
import com.draroren.librarian.domain.ui.PlayerUIConfiguration

suspend fun setCoverImageMode(uiConfiguration: PlayerUIConfiguration, mode: CoverImageMode, settingsManager: SettingsManager) {
    // The enum constant's name is stored as text, so renaming a CoverImageMode constant changes
    // what gets saved.
    settingsManager.updatePlayerUIConfiguration(
        uiConfiguration.copy(coverImageMode = mode.name)
    )
}
