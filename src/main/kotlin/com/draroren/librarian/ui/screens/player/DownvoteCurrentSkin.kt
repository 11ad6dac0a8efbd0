/*
 * Records a downvote for the skin that is currently active, passing its id to the settings
 * manager.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Downvote current skin.
 */
internal suspend fun downvoteCurrentSkin(
    settingsManager: SettingsManager,
    currentActiveSkin: State<InstalledSkin>
) {
    // The false flag marks a downvote, where upvoteCurrentSkin passes true.
    settingsManager.voteSkin(currentActiveSkin.value.id, false)
}
