/*
 * Deletes a skin through the repository and reports the result in a snackbar: success clears the
 * installed flag and then navigates back, while failure stays on the screen and shows the failure
 * text plus a user-facing error.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.util.UserErrors

internal suspend fun deleteSkinAndNavigateBack(
    repository: SkinRepository,
    skinId: String,
    showDeleteDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    strDeleted: String,
    onNavigateBack: () -> Unit,
    isInstalled: MutableState<Boolean>,
    strDeleteFailed: String,
) {
        // The dialog closes first, whatever the delete returns.
        showDeleteDialog.value = false
        val result = repository.deleteSkin(skinId)
        if (result.isSuccess) {
            isInstalled.value = false
            snackbarHostState.showSnackbar(strDeleted)
            // Runs only after showSnackbar returns, once the message has been dismissed or timed
            // out.
            onNavigateBack()
        } else {
            result.exceptionOrNull()?.let { e ->
                snackbarHostState.showSnackbar(
                    strDeleteFailed.substringBefore("%") + ": " + UserErrors.message(e)
                )
            }
        }
}
