/*
 * Shows a snackbar with the given text, suspending until it is dismissed or its action is taken.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showSnackbar(message)
}
