package com.draroren.librarian.ui

import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Downvotes [activeSkinId] using the shared [SettingsManager] instance.
 *
 * @param settingsManager Shared [SettingsManager] used by the app shell.
 * @param activeSkinId Identifier of the active skin to downvote.
 */
internal suspend fun downvoteSkin(
    settingsManager: SettingsManager,
    activeSkinId: String,
) {
    // false records a downvote; upvoteSkin passes true to the same voteSkin call.
    settingsManager.voteSkin(activeSkinId, false)
}
