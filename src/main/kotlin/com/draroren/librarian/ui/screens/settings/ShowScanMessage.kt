package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a snackbar message from the QR scanner.
 */
suspend fun showScanMessage(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // Suspends until the snackbar is dismissed, so the caller waits here.
    snackbarHostState.showSnackbar(message)
}
