/*
 * Suspends while handing null to the settings manager's title font override update.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

private suspend fun clearTitleFontOverride(settingsManager: SettingsManager) {
    settingsManager.updateTitleFontOverride(null)
}
