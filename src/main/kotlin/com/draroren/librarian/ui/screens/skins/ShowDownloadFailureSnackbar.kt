/*
 * Shows a download-failure snackbar: the given text up to its first %, then ": " and the error's
 * user-facing message.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.util.UserErrors

private suspend fun showDownloadFailureSnackbar(
    snackbarHostState: SnackbarHostState,
    strDownloadFailed: String,
    e: Throwable,
) {
    snackbarHostState.showSnackbar(
        strDownloadFailed.substringBefore("%") + ": " + UserErrors.message(e),
    )
}
