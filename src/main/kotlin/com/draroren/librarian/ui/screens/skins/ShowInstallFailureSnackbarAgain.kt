/*
 * Shows the same install-failure snackbar text: the failure string up to its first %, or all of it
 * without one, plus the error message.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.util.UserErrors

private suspend fun showInstallFailureSnackbarAgain(
    snackbarHostState: SnackbarHostState,
    strInstallFailed: String,
    e: Throwable,
) {
    snackbarHostState.showSnackbar(
        strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e),
    )
}
