/*
 * Saves a new enableFlagB value into the player UI configuration held by the settings manager.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.PlayerUIConfiguration

suspend fun setEnabledFlagB(uiConfiguration: PlayerUIConfiguration, enabled: Boolean, settingsManager: SettingsManager) {
    // Other fields are taken from the uiConfiguration argument, so pass the current configuration.
    settingsManager.updatePlayerUIConfiguration(
        uiConfiguration.copy(enableFlagB = enabled)
    )
}
