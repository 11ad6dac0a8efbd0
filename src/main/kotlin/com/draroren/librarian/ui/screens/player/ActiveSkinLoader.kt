/*
 * Picks the skin the player should show and publishes it as produceState's value. It reuses the
 * app-level skin when its id matches the requested one; otherwise it builds a built-in skin from
 * the key or finds the installed skin with that id.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import io.github.aakira.napier.Napier

internal suspend fun ProduceStateScope<InstalledSkin>.loadActiveSkin(
    activeSkinId: String?,
    appActiveSkin: InstalledSkin?,
    activeSkinKey: String?,
    skinStorage: SkinStorage,
    zipUtils: ZipUtils,
    installedSkins: State<List<InstalledSkin>>,
) {
    // With no requested id, the state keeps whatever value it already holds.
    if (activeSkinId == null) return
    // A matching app-level skin is used directly, so no built-in skin is built and no list is
    // searched.
    appActiveSkin?.let { skin ->
        if (skin.id == activeSkinId) {
            value = skin
            return
        }
    }
    Napier.d("Loading active skin: $activeSkinId", tag = "PlayerScreen2")
    // A skin key means a built-in skin; otherwise look the id up among installed skins.
    if (activeSkinKey != null) {
        val builtInSkin = BuiltInSkins.getSingleBuiltInSkin(activeSkinKey, skinStorage, zipUtils)
        // If no built-in skin comes back for the key, the previous value stays.
        if (builtInSkin != null) {
            value = builtInSkin
        }
    } else {
        installedSkins.value.find {
            it.id == activeSkinId
        }?.let { value = it }
    }
    // Logs the name of whatever value now holds, including an unchanged earlier skin when neither
    // lookup succeeded.
    Napier.d("Active skin loaded: ${value.manifest.skinName}", tag = "PlayerScreen2")
}
