/*
 * Shows the fixed library_match_applied message in a snackbar and suspends the caller until it is
 * dismissed.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.ui.util.getString

internal suspend fun notifyMatchApplied(
    snackbarHostState: androidx.compose.material3.SnackbarHostState
) {
    snackbarHostState.showSnackbar(getString("library_match_applied"))
}
