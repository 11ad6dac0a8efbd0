/*
 * Suspends while passing null to the app font override update, then to the title one.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

internal suspend fun clearAllFontOverrides(settingsManager: SettingsManager) {
    settingsManager.updateAppFontOverride(null)
    settingsManager.updateTitleFontOverride(null)
}
