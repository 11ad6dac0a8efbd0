/*
 * Shows a message in a snackbar, suspending until it is dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showPlexMessage(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
