/*
 * Stores, through SettingsManager, the theme preference fixed at construction; invoking suspends
 * until the update returns and changes nothing else.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference

private class UpdateThemePreferenceAction(
    private val settingsManager: SettingsManager,
    private val preference: ThemePreference,
) {
    suspend operator fun invoke() {
        settingsManager.updateThemePreference(preference)
    }
}
