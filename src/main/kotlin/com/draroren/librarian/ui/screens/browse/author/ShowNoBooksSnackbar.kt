package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.ui.util.getString

/** Shows a snackbar saying that no books were found. */
internal suspend fun showNoBooksSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    snackbarHostState.showSnackbar(getString("search_no_books"))
}
