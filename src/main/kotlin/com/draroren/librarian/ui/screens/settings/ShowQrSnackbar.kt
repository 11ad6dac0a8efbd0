/*
 * Shows a message in the given snackbar host and suspends until that snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

private suspend fun showQrSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
