/*
 * Downloads a skin, installs the returned file path, then reloads the installed list into shared
 * state. Each step runs only after the previous one succeeds. A failed download or install shows a
 * snackbar built from the matching string's text before its first '%', then ': ' and the readable
 * error. For example, 'Install failed%s' becomes 'Install failed: ' followed by the message.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.util.UserErrors

internal class DownloadSkinAction(
    private val repository: SkinRepository,
    private val skinId: String,
    private val snackbarHostState: SnackbarHostState,
    private val strDownloaded: String,
    private val installedSkins: MutableState<List<InstalledSkin>>,
    private val strInstallFailed: String,
    private val strDownloadFailed: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.downloadSkin(skinId)
            .onSuccess { filePath ->
                repository.installSkin(filePath).onSuccess {
                    // showSnackbar suspends until the snackbar is dismissed, so the refresh starts
                    // only afterwards. A failed refresh is ignored and the previous list stays.
                    snackbarHostState.showSnackbar(strDownloaded)
                    // Refresh installed skins
                    repository.getInstalledSkins().onSuccess { skinList ->
                        installedSkins.value = skinList
                    }
                }.onFailure { e ->
                    snackbarHostState.showSnackbar(
                        strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e)
                    )
                }
            }
            .onFailure { e ->
                snackbarHostState.showSnackbar(
                    strDownloadFailed.substringBefore("%") + ": " + UserErrors.message(e)
                )
            }
    }
}
