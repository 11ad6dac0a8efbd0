package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Picks a random skin from the built-in and installed skins using the skin votes and applies it.
 * In per-book chaos mode the chosen skin is also remembered for the current book.
 */
suspend fun applyChaosSkin(
    settingsManager: SettingsManager,
    installedSkins: State<List<InstalledSkin>>,
    settings: State<AppSettings>,
    uiState: State<PlayerUiState>
) {
    // Built-in ids get a "builtin-" prefix so they share one id list with installed skins, e.g.
    // built-in "x" becomes "builtin-x".
    val allSkinIds = BuiltInSkins.getBuiltInSkinIds().map { "builtin-$it" } +
            installedSkins.value.map { it.id }

    val selectedSkinId = ChaosSelector.selectRandomSkinId(
        allSkinIds,
        settings.value.skinVotes
    )

    settingsManager.updatePlayer2SkinId(selectedSkinId)

    val book = uiState.value.playbackInfo.book
    // The remembered id keeps its "builtin-" prefix, matching what updatePlayer2SkinId received.
    if (book != null && settings.value.skinChaosMode == ChaosMode.PER_BOOK) {
        val bookKey = book.id.toString()
        settingsManager.updateLastChaosSkinForBook(bookKey, selectedSkinId)
    }
}
