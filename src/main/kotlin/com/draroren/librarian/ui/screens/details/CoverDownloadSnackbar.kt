/*
 * Shows a snackbar saying whether a downloaded cover image was saved or the download failed.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

suspend fun coverDownloadSnackbar(snackbarHostState: SnackbarHostState, success: Boolean) {
    snackbarHostState.showSnackbar(
        if (success) "Cover image saved" else "Failed to download cover",
    )
}
