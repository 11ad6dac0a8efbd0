package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Saves the default playback speed to settings.
 */
internal suspend fun saveDefaultPlaybackSpeed(
    settingsManager: SettingsManager,
    speed: Float
) {
    // Only writes the setting; this function touches no player state.
    settingsManager.updateDefaultPlaybackSpeed(speed)
}
