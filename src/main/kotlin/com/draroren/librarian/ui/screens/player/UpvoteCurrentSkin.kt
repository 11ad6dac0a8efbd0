/*
 * Records an upvote for the skin that is currently active, passing its id to the settings manager.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Upvote current skin.
 */
internal suspend fun upvoteCurrentSkin(
    settingsManager: SettingsManager,
    currentActiveSkin: State<InstalledSkin>
) {
    // The true flag marks an upvote, where downvoteCurrentSkin passes false.
    settingsManager.voteSkin(currentActiveSkin.value.id, true)
}
