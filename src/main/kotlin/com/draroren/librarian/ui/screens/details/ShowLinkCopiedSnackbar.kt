/*
 * Shows the "link copied" message, looked up by resource key through getString, as a snackbar.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.util.getString

private suspend fun showLinkCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(getString("book_details_link_copied"))
}
