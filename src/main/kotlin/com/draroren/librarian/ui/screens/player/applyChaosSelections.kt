package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Applies chaos mode selections for skins and themes based on current mode and book.
 * A per-launch pick is drawn only when [atStart] is set; a later call for a book change keeps it.
 */
internal suspend fun applyChaosSelections(
    settingsManager: SettingsManager,
    uiState: State<PlayerUiState>,
    settings: State<AppSettings>,
    installedSkins: State<List<InstalledSkin>>,
    installedThemes: State<List<InstalledTheme>>,
    atStart: Boolean,
) {
    val book = uiState.value.playbackInfo.book
    // Setting a skin resets the palette to the skin defaults, so a theme drawn at start is put back after it.
    val paletteBefore = settings.value.colorPalette

    // Apply skin chaos (PER_LAUNCH or PER_BOOK)
    if (settings.value.skinChaosMode != ChaosMode.OFF) {
        // Built-in ids get the "builtin-" prefix so they share one id list with installed skins.
        // The stored skin id and the per-book map hold this prefixed form. The installed list
        // holds the extracted built-ins too; each id is counted once.
        val allSkinIds = (BuiltInSkins.getBuiltInSkinIds().map { "builtin-$it" } +
                         installedSkins.value.map { it.id }).distinct()

        when (settings.value.skinChaosMode) {
            ChaosMode.PER_LAUNCH -> if (atStart) {
                // Select a random skin for this session
                val selectedSkinId = ChaosSelector.selectRandomSkinId(
                    allSkinIds,
                    settings.value.skinVotes
                )
                // Only update if different from current
                if (settings.value.player2SkinId != selectedSkinId) {
                    settingsManager.updatePlayer2SkinId(selectedSkinId)
                }
            }
            ChaosMode.PER_BOOK -> {
                val currentBook = book
                // Without a current book, per-book mode changes nothing.
                if (currentBook != null) {
                    val bookIdStr = currentBook.id.toString()
                    val existingSkinId = settings.value.lastChaosSkinByBook[bookIdStr]

                    if (existingSkinId == null) {
                        // First play of this book - select a random skin
                        val selectedSkinId = ChaosSelector.selectRandomSkinId(
                            allSkinIds,
                            settings.value.skinVotes
                        )
                        settingsManager.updatePlayer2SkinId(selectedSkinId)
                        // Recording the choice makes later plays of this book restore this skin
                        // instead of drawing a new one.
                        settingsManager.updateLastChaosSkinForBook(bookIdStr, selectedSkinId)
                    } else {
                        // Resuming a book - restore the previously selected skin
                        if (settings.value.player2SkinId != existingSkinId) {
                            settingsManager.updatePlayer2SkinId(existingSkinId)
                        }
                    }
                }
            }
            else -> { /* No action needed */ }
        }
    }

    // Apply theme chaos (PER_LAUNCH or PER_BOOK)
    val allThemes = installedThemes.value
    // With no installed themes there is nothing to pick from, so the palette is left as it is.
    // This return ends the function, so the theme section must stay after the skin section.
    if (settings.value.themeChaosMode == ChaosMode.OFF || allThemes.isEmpty()) {
        return
    }

    when (settings.value.themeChaosMode) {
        ChaosMode.PER_LAUNCH -> if (atStart) {
            // Select a random theme for this session
            val selectedTheme = ChaosSelector.selectRandomTheme(
                allThemes,
                settings.value.themeVotes
            )
            // A theme with no palette mapping falls back to the default palette.
            val palette = BuiltInThemes.toColorPalette(selectedTheme.theme) ?: ColorPalette.DEFAULT
            settingsManager.updateColorPalette(palette)
        } else if (settingsManager.settings.value.colorPalette != paletteBefore) {
            settingsManager.updateColorPalette(paletteBefore)
        }
        ChaosMode.PER_BOOK -> {
            val currentBook = book
            if (currentBook != null) {
                val bookIdStr = currentBook.id.toString()
                val existingThemeId = settings.value.lastChaosThemeByBook[bookIdStr]

                if (existingThemeId == null) {
                    // First play of this book - select a random theme
                    val selectedTheme = ChaosSelector.selectRandomTheme(
                        allThemes,
                        settings.value.themeVotes
                    )
                    val palette = BuiltInThemes.toColorPalette(selectedTheme.theme) ?: ColorPalette.DEFAULT
                    settingsManager.updateColorPalette(palette)
                    // The theme id is recorded, not the palette, so later plays of this book look
                    // the theme up again.
                    settingsManager.updateLastChaosThemeForBook(bookIdStr, selectedTheme.id)
                } else {
                    // Resuming a book - restore the previously selected theme
                    val existingTheme = allThemes.find { it.id == existingThemeId }
                    // If the recorded theme is no longer installed, the palette stays unchanged
                    // and the book keeps its old entry, so no new theme is drawn.
                    if (existingTheme != null) {
                        val palette = BuiltInThemes.toColorPalette(existingTheme.theme) ?: ColorPalette.DEFAULT
                        settingsManager.updateColorPalette(palette)
                    }
                }
            }
        }
        else -> { /* No action needed */ }
    }
}
