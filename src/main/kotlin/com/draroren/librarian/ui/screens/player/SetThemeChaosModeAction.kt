/*
 * Stores, through SettingsManager, the chaos mode fixed at construction; invoking suspends until
 * that update returns.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager

internal class SetThemeChaosModeAction(
    private val settingsManager: SettingsManager,
    private val mode: ChaosMode,
) {
    suspend operator fun invoke() {
        settingsManager.updateThemeChaosMode(mode)
    }
}
