package com.draroren.librarian.ui

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.player.ChaosSelector

/**
 * Applies a vote-weighted random installed theme for Chaos Mode and, when
 * Chaos Mode is per book, records the chosen theme for the given book.
 */
internal suspend fun applyChaosTheme(
    installedThemes: List<InstalledTheme>,
    settings: AppSettings,
    settingsManager: SettingsManager,
    book: Book?
) {
    val selected = ChaosSelector.selectRandomTheme(
        availableThemes = installedThemes,
        votes = settings.themeVotes
    )
    // A theme with no built-in palette mapping falls back to the default palette instead of
    // keeping the current one.
    settingsManager.updateColorPalette(BuiltInThemes.toColorPalette(selected.theme) ?: ColorPalette.DEFAULT)
    // The palette changes in every mode, but the pick is recorded only per book and only when a
    // book is given.
    if (book != null && settings.themeChaosMode == ChaosMode.PER_BOOK) {
        settingsManager.updateLastChaosThemeForBook(
            bookId = book.id.toString(),
            themeId = selected.id
        )
    }
}
