package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Picks a random installed theme using the theme votes and applies its color palette.
 * In per-book chaos mode the chosen theme is also remembered for the current book.
 */
suspend fun applyChaosTheme(
    settingsManager: SettingsManager,
    installedThemes: State<List<InstalledTheme>>,
    settings: State<AppSettings>,
    uiState: State<PlayerUiState>
) {
    // Both values are read once, so the pick uses one snapshot of the installed themes and votes.
    val installed = installedThemes.value
    val currentSettings = settings.value
    val selectedTheme = ChaosSelector.selectRandomTheme(
        installed,
        currentSettings.themeVotes
    )

    // A theme with no palette mapping gets the default palette.
    val colorPalette = BuiltInThemes.toColorPalette(selectedTheme.theme)
        ?: ColorPalette.DEFAULT
    settingsManager.updateColorPalette(colorPalette)

    val book = uiState.value.playbackInfo.book
    // Nothing is remembered without a loaded book or outside per-book mode.
    if (book != null && settings.value.themeChaosMode == ChaosMode.PER_BOOK) {
        val bookKey = book.id.toString()
        settingsManager.updateLastChaosThemeForBook(bookKey, selectedTheme.id)
    }
}
