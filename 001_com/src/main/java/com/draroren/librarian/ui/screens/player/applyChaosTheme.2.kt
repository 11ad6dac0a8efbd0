package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Handles Chaos Mode - randomly selecting a theme from the installed themes,
 * taking the theme votes into account.
 */
private suspend fun applyChaosTheme(
    settingsManager: SettingsManager,
    installedThemes: State<List<InstalledTheme>>,
    settings: State<AppSettings>,
    uiState: State<PlayerUiState>
) {
    // Reads the current theme list and votes once, so changes arriving during this call do not
    // affect the pick.
    val chaosResult = ChaosSelector.selectRandomTheme(
        installedThemes = installedThemes.value,
        themeVotes = settings.value.themeVotes
    )

    // Convert InstalledTheme to ColorPalette
    val palette = BuiltInThemes.toColorPalette(chaosResult.theme) ?: ColorPalette.DEFAULT

    // Apply the random palette
    settingsManager.updateColorPalette(palette)

    // Store chaos selection for per-book basis
    uiState.value.playbackInfo.book?.let { book ->
        if (settings.value.themeChaosMode == ChaosMode.PER_BOOK) {
            // Only PER_BOOK mode records the pick, keyed by the book id as a string. With no book
            // loaded, the palette still changes but nothing is stored.
            settingsManager.updateLastChaosThemeForBook(book.id.toString(), chaosResult.id)
        }
    }
}
