/*
 * Casts a like vote for the skin that is currently active.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.SettingsManager

suspend fun likeCurrentSkin(
    settingsManager: SettingsManager,
    currentActiveSkin: State<InstalledSkin>
) {
    // The id is read from the state at call time, so the vote goes to whichever skin is active
    // then.
    settingsManager.voteSkin(currentActiveSkin.value.id, true)
}
