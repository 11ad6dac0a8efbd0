/*
 * Sets the active skin through the skin manager; only when that succeeds does it save the id to
 * settings, update activeSkinId and show the applied snackbar.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors

internal suspend fun applySkin(
    skinManager: SkinManager,
    skinId: String,
    settingsManager: SettingsManager,
    snackbarHostState: SnackbarHostState,
    strSkinApplied: String,
    strApplyFailed: String,
    activeSkinId: MutableState<String?>,
) {
    val result = skinManager.setActiveSkin(skinId)
    // On failure nothing is saved, and the snackbar uses strApplyFailed cut before its first '%'
    // (the whole string if it has none), followed by the error text.
    result.fold(
        onSuccess = {
            settingsManager.updatePlayer2SkinId(skinId)
            activeSkinId.value = skinId
            snackbarHostState.showSnackbar(strSkinApplied)
        },
        onFailure = { e -> snackbarHostState.showSnackbar("${strApplyFailed.substringBefore("%")}: ${UserErrors.message(e)}") },
    )
}
