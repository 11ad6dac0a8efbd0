/*
 * Shows the caller's confirmation text as a snackbar and suspends until it goes away.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

private suspend fun showConfirmationSnackbar(snackbarHostState: SnackbarHostState, confirmation: String) {
    snackbarHostState.showSnackbar(confirmation)
}
