/*
 * Closes the fork dialog, asks the repository to fork this skin using the name and description
 * held in the dialog state, then shows one snackbar for the outcome. It must run in a coroutine,
 * because both the fork and showSnackbar suspend.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.util.UserErrors

/** Forks a gallery skin under a new name, then reports the outcome. */
internal class SkinForker(
    private val repository: SkinRepository,
    private val skinId: String,
    private val showForkDialog: MutableState<Boolean>,
    private val forkName: MutableState<String>,
    private val forkDescription: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val strForked: String,
    private val strForkFailed: String,
) {
    suspend fun run() {
        showForkDialog.value = false

        val forkResult =
            repository.forkSkin(
                skinId,
                forkName.value,
                forkDescription.value,
            )

        if (forkResult.isSuccess) {
            snackbarHostState.showSnackbar(strForked)
        }
        // Keeps only the text before the first percent sign of the failure string (the whole
        // string if there is none) and appends the user-facing error message.
        forkResult.exceptionOrNull()?.let { e ->
            snackbarHostState.showSnackbar(strForkFailed.substringBefore("%") + ": " + UserErrors.message(e))
        }
    }
}
