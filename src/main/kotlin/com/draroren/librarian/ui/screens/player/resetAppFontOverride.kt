/*
 * Suspends while passing null to the app font override update method.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

private suspend fun resetAppFontOverride(settingsManager: SettingsManager) {
    settingsManager.updateAppFontOverride(null)
}
