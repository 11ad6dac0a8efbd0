/*
 * Wraps showing a fixed message as a suspend callable; showSnackbar suspends until the snackbar is
 * dismissed.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState

internal class ShowNoBooksSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val noBooksAvailableMessage: String,
) {
    /** Shows the no-books-available message in a snackbar. */
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(noBooksAvailableMessage)
    }
}
