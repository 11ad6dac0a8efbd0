package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.ui.util.getString

/**
 * Suspends until this fixed error snackbar is dismissed.
 */
private suspend fun showQrScanError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(getString("config_abs_qr_error"))
}
