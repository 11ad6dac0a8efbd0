/*
 * Passes the large fast-scroll letters flag to the settings manager's update and suspends with it.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

suspend fun setLargeFastScrollLetters(settingsManager: SettingsManager, enabled: Boolean) =
    settingsManager.updateLargeFastScrollLetters(enabled)
