/*
 * Makes a gallery skin the active one and reports the outcome in a snackbar. The skin id is saved
 * to settings only after activation succeeds, so a failed activation leaves the stored choice
 * unchanged.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors

internal suspend fun installSkin(
    skinManager: SkinManager,
    currentSkin: GallerySkin,
    settingsManager: SettingsManager,
    snackbarHostState: SnackbarHostState,
    strInstalled: String,
    strInstallFailed: String,
) {
    val activateResult = skinManager.setActiveSkin(currentSkin.id.toString())
    if (activateResult.isSuccess) {
        settingsManager.updatePlayer2SkinId(currentSkin.id.toString())
        snackbarHostState.showSnackbar(strInstalled)
    } else {
        val e = activateResult.exceptionOrNull()
        // Builds the message from the failure string's text before its first %, then ": " and the
        // mapped error message.
        snackbarHostState.showSnackbar(
            strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e)
        )
    }
}
