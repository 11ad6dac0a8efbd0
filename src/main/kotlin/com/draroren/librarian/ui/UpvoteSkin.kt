package com.draroren.librarian.ui

import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Upvotes [activeSkinId] using the shared [SettingsManager] instance.
 *
 * @param settingsManager Shared [SettingsManager] used by the app shell.
 * @param activeSkinId Identifier of the active skin to upvote.
 */
internal suspend fun upvoteSkin(
    settingsManager: SettingsManager,
    activeSkinId: String,
) {
    // true records an upvote; downvoteSkin passes false to the same voteSkin call.
    settingsManager.voteSkin(activeSkinId, true)
}
