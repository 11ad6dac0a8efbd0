/*
 * Shows the download-folder error snackbar and waits for it to finish; when the helper returns
 * true, opens settings at the "downloads" section.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.util.showDownloadFolderErrorSnackbar

private suspend fun handleDownloadFolderError(
    snackbarHostState: SnackbarHostState,
    error: String,
    onOpenSettings: (String) -> Unit,
) {
    val needsGrant = showDownloadFolderErrorSnackbar(snackbarHostState, error)
    if (needsGrant) {
        onOpenSettings("downloads")
    }
}
