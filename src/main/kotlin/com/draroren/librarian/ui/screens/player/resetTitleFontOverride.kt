/*
 * Suspends while passing null to the title font override update method.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

private suspend fun resetTitleFontOverride(settingsManager: SettingsManager) {
    settingsManager.updateTitleFontOverride(null)
}
