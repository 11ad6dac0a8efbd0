/*
 * Takes a gallery skin through download, install and activation, updating the progress text and
 * flags as it goes. Each step returns a Result. The first failure clears isInstalling, shows a
 * snackbar and ends run, so later steps only run after success. The snackbars are launched in the
 * given scope rather than awaited, so run returns without waiting for them to be dismissed.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Downloads a gallery skin, installs it and activates it as the player's skin. */
internal class SkinInstaller(
    private val repository: SkinRepository,
    private val currentSkin: GallerySkin,
    private val isInstalling: MutableState<Boolean>,
    private val installProgress: MutableState<String>,
    private val skinManager: SkinManager,
    private val settingsManager: SettingsManager,
    private val scope: CoroutineScope,
    private val isInstalled: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val strInstallFailed: String,
    private val strDownloadFailed: String,
) {
    suspend fun run() {
        isInstalling.value = true
        installProgress.value = "Downloading..."

        val downloadResult = repository.downloadSkin(currentSkin.id.toString())
        // onFailure is inline, so the return below exits run itself, not just the lambda.
        downloadResult.onFailure { e ->
            isInstalling.value = false
            scope.launch {
                snackbarHostState.showSnackbar(strDownloadFailed.substringBefore("%") + ": " + UserErrors.message(e))
            }
            return
        }

        installProgress.value = "Installing..."
        // getOrThrow cannot throw here, because a failed download has already returned.
        val installResult = repository.installSkin(downloadResult.getOrThrow())
        installResult.onFailure { e ->
            isInstalling.value = false
            scope.launch {
                snackbarHostState.showSnackbar(strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e))
            }
            return
        }

        // This is set before activation, so it stays true even if setActiveSkin fails below.
        isInstalled.value = true

        // Set active skin and update settings
        skinManager
            .setActiveSkin(currentSkin.id.toString())
            .onFailure { e ->
                // Failed to activate the freshly installed skin
                isInstalling.value = false
                scope.launch {
                    snackbarHostState.showSnackbar(strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e))
                }
                return
            }
        // The skin setting is written only after activation has succeeded.
        settingsManager.updatePlayer2SkinId(currentSkin.id.toString())

        isInstalling.value = false
    }
}
