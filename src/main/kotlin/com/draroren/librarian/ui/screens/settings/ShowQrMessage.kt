/*
 * Shows message in a snackbar, suspending until the snackbar is dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

private suspend fun showQrMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
