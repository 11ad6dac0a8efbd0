package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.ui.util.getString

/**
 * Uses the same message key as notifyMatchApplied, so both show identical text.
 */
internal suspend fun notifyMatchAppliedCopy(
    snackbarHostState: androidx.compose.material3.SnackbarHostState
) {
    snackbarHostState.showSnackbar(getString("library_match_applied"))
}
