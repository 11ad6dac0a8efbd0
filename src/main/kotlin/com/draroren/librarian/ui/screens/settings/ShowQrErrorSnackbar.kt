/*
 * Shows the QR error snackbar, with its text looked up by the key config_gdrive_qr_error.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.ui.util.getString

internal suspend fun showQrErrorSnackbar(snackbarHostState: SnackbarHostState) {
    // The SnackbarResult returned by showSnackbar is discarded, so the caller cannot tell how the
    // snackbar ended.
    snackbarHostState.showSnackbar(getString("config_gdrive_qr_error"))
}
