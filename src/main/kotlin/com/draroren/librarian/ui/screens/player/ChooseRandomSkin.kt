/*
 * Picks a random skin for the player, weighted by the stored skin votes, and saves it as the
 * active skin. The candidates are the built-in skins and the installed skins. In per-book chaos
 * mode, the choice is also recorded for the book that is playing.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Choose a random skin based on chaos settings.
 */
internal suspend fun chooseRandomSkin(
    settingsManager: SettingsManager,
    installedSkins: State<List<InstalledSkin>>,
    settings: State<AppSettings>,
    uiState: State<PlayerUiState>
) {
    // Built-in ids get the builtin- prefix, so built-in x becomes builtin-x. This lets them share
    // one id list with the installed skins.
    val allSkinIds = BuiltInSkins.getBuiltInSkinIds().map { "builtin-$it" } + installedSkins.value.map { it.id }
    val selectedSkinId = ChaosSelector.selectRandomSkinId(
        allSkinIds,
        settings.value.skinVotes
    )
    settingsManager.updatePlayer2SkinId(selectedSkinId)

    val book = uiState.value.playbackInfo.book
    // If no book is loaded, or the mode is not PER_BOOK, the skin is still saved but nothing is
    // recorded per book.
    if (book != null &&
        settings.value.skinChaosMode == ChaosMode.PER_BOOK) {
        settingsManager.updateLastChaosSkinForBook(
            book.id.toString(),
            selectedSkinId
        )
    }
}
