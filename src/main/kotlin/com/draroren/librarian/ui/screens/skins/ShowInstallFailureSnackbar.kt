/*
 * Shows an install-failure snackbar from the failure string, cut before its first %, and the
 * error's user-facing message.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.util.UserErrors

private suspend fun showInstallFailureSnackbar(
    snackbarHostState: SnackbarHostState,
    strInstallFailed: String,
    e: Throwable,
) {
    snackbarHostState.showSnackbar(strInstallFailed.substringBefore("%") + ": " + UserErrors.message(e))
}
