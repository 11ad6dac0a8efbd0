/*
 * Shows getString's text for auth_qr_no_info in a snackbar, suspending until it's dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.util.getString

private suspend fun showQrNoInfoMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(getString("auth_qr_no_info"))
}
