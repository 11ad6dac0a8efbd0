/*
 * Shows the library_cover_download_failed message, which takes no arguments, and suspends until
 * that snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.util.getString

internal suspend fun showDownloadFailedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        getString("library_cover_download_failed"),
    )
}
