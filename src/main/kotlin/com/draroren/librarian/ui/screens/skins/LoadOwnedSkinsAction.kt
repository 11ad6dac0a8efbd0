/*
 * Loads owned skins from the repository into shared Compose state and raises a loading flag around
 * the call.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.util.UserErrors

internal class LoadOwnedSkinsAction(
    private val repository: SkinRepository,
    private val isLoadingOwned: MutableState<Boolean>,
    private val ownedSkins: MutableState<List<GallerySkin>>,
    private val errorOwned: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Set before the call so the UI can show progress while it suspends.
        isLoadingOwned.value = true
        repository.getMySkins()
            .onSuccess { response ->
                ownedSkins.value = response.skins
            }
            .onFailure { e ->
                errorOwned.value = UserErrors.message(e)
            }
        // Reached after either branch, so the flag drops on success and on failure. errorOwned is
        // written only on failure.
        isLoadingOwned.value = false
    }
}
