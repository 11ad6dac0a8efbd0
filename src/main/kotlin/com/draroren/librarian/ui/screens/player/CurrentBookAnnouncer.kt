/*
 * Shows an already-built current-book message in a snackbar and suspends until it is dismissed.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState

internal suspend fun announceCurrentBook(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
