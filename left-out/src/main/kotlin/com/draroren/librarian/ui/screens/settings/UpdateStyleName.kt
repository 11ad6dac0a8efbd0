/*
 * Saves the text currently held in a Compose state as the player UI configuration's style name.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.PlayerUIConfiguration

/**
 * The state is read once per call, so later edits are saved only when this is called again.
 */
suspend fun updateStyleName(uiConfiguration: PlayerUIConfiguration, settingsManager: SettingsManager, styleName: MutableState<String>) {
    settingsManager.updatePlayerUIConfiguration(
        uiConfiguration.copy(styleName = styleName.value)
    )
}
