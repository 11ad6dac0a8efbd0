package com.draroren.librarian.ui

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.player.ChaosSelector

/**
 * Selects a random skin, taking skin votes into account, and persists it.
 *
 * @param installedSkins Installed skins available for selection.
 * @param settings Current app settings including votes and chaos preferences.
 * @param settingsManager Shared [SettingsManager] used to persist choices.
 * @param book Current book used for per-book chaos memory.
 */
internal suspend fun chaosSkinSelection(
    installedSkins: List<InstalledSkin>,
    settings: AppSettings,
    settingsManager: SettingsManager,
    book: Book?,
) {
    // Built-in ids get a "builtin-" prefix so they share one list with installed skin ids, e.g.
    // "x" becomes "builtin-x". The installed list holds the extracted built-ins too; each id is
    // counted once.
    val allSkinIds = (BuiltInSkins.getBuiltInSkinIds().map { "builtin-$it" } + installedSkins.map { it.id }).distinct()
    val selectedSkinId = ChaosSelector.selectRandomSkinId(allSkinIds, settings.skinVotes)

    // The pick is always saved as the current skin, whatever the chaos mode.
    settingsManager.updatePlayer2SkinId(selectedSkinId)
    // Per-book memory is written only in PER_BOOK mode with a known book, keyed by the id as a
    // string.
    if (book != null && settings.skinChaosMode == ChaosMode.PER_BOOK) {
        settingsManager.updateLastChaosSkinForBook(book.id.toString(), selectedSkinId)
    }
}
