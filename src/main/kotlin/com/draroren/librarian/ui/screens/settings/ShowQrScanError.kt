/*
 * Shows the string keyed config_dropbox_qr_error in the snackbar, suspending until it is
 * dismissed.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.ui.util.getString

internal suspend fun showQrScanError(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar(getString("config_dropbox_qr_error"))
}
