/*
 * Shows a plain snackbar with the given message, suspending until it is dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showSnackbar(message)
}
