/*
 * Shows the given message in a snackbar, suspending while showSnackbar runs.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMarkedAs(
    snackbarHostState: SnackbarHostState,
    markedAsMsg: String,
) {
    snackbarHostState.showSnackbar(markedAsMsg)
}
