/*
 * Writes an info log naming the skin a rule picked, and does nothing when no rule matched.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.InstalledSkin

import io.github.aakira.napier.Napier

internal suspend fun logSkinRuleSelection(
    ruleMatchedSkin: InstalledSkin?
) {
    ruleMatchedSkin?.let {
        // The message carries both the manifest's skin name and the skin id.
        Napier.i("Skin rule selected '${it.manifest.skinName}' (${it.id})", tag = "PlayerScreen2")
    }
}
