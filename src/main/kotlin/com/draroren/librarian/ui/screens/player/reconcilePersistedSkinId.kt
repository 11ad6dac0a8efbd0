/*
 * Keeps the stored skin setting in line with the skin that was actually resolved. It saves the
 * resolved id when the two ids differ and no rule chose the skin. Otherwise it only writes a debug
 * log.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.SettingsManager

import io.github.aakira.napier.Napier

internal suspend fun reconcilePersistedSkinId(
    ruleMatchedSkin: InstalledSkin?,
    persistedSkinId: String?,
    resolvedSkinId: String?,
    settingsManager: SettingsManager
) {
    // A skin chosen by a rule is never written back to the persisted setting.
    if (ruleMatchedSkin == null && persistedSkinId != null && resolvedSkinId != null && persistedSkinId != resolvedSkinId) {
        Napier.w("Invalid skin detected! Overwriting persistedSkinId='$persistedSkinId' with resolvedSkinId='$resolvedSkinId'", tag = "PlayerScreen2")
        // For example, stored "x" with resolved "y" and no rule match leaves "y" as the saved
        // setting.
        settingsManager.updatePlayer2SkinId(resolvedSkinId)
    } else {
        // This branch also runs when either id is null, so a missing id is never written.
        Napier.d("Skin IDs match or not set: persisted=$persistedSkinId, resolved=$resolvedSkinId", tag = "PlayerScreen2")
    }
}
