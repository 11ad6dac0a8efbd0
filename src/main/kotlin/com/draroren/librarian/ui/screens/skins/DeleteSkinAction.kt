/*
 * Deletes one skin as a suspend action run from a coroutine, then updates shared Compose state and
 * reports the outcome in a snackbar.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.util.UserErrors

internal class DeleteSkinAction(
    private val repository: SkinRepository,
    private val skinId: String,
    private val snackbarHostState: SnackbarHostState,
    private val strSkinDeleted: String,
    private val installedSkins: MutableState<List<InstalledSkin>>,
    private val activeSkinId: MutableState<String?>,
    private val strDeleteFailed: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // On failure the message keeps strDeleteFailed up to its first '%' (the whole string if
        // none), then adds ': ' and the readable error.
        repository.deleteSkin(skinId).onSuccess {
            // Drops the id locally instead of reloading the list.
            installedSkins.value = installedSkins.value.filter { it.id != skinId }
            // Clears the active id only when it was the deleted skin.
            if (activeSkinId.value == skinId) activeSkinId.value = null
            snackbarHostState.showSnackbar(strSkinDeleted)
        }.onFailure { e ->
            snackbarHostState.showSnackbar(strDeleteFailed.substringBefore("%") + ": " + UserErrors.message(e))
        }
    }
}
