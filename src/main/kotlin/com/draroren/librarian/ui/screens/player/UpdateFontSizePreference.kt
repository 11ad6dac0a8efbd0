/*
 * Hands the chosen font size preference to the settings manager's update call, suspending until it
 * returns, and returns its result.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.FontSizePreference
import com.draroren.librarian.domain.settings.SettingsManager

suspend fun updateFontSizePreference(settingsManager: SettingsManager, preference: FontSizePreference) =
    settingsManager.updateFontSizePreference(preference)
