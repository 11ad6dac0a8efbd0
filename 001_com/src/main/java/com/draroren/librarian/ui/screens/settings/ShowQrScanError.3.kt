package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.ui.util.getString

private suspend fun showQrScanError(snackbarHostState: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed, so the caller waits here.
    snackbarHostState.showSnackbar(getString("config_plex_qr_error"))
}
