/*
 * Shows a snackbar saying whether a cover from the server was saved or none was found.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

suspend fun coverLookupSnackbar(snackbarHostState: SnackbarHostState, success: Boolean) {
    snackbarHostState.showSnackbar(
        if (success) "Cover image saved" else "No cover found on server",
    )
}
