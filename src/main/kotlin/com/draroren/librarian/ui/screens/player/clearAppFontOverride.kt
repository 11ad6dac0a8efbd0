/*
 * Suspends while handing null to the settings manager's app font override update.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

private suspend fun clearAppFontOverride(settingsManager: SettingsManager) {
    settingsManager.updateAppFontOverride(null)
}
