/*
 * Shows a pending shake message as a snackbar, then clears it in the view model.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState

internal suspend fun showShakeMessage(
    shakeMessage: String?,
    snackbarHostState: SnackbarHostState,
    playerViewModel: PlayerViewModel
) {
    if (shakeMessage == null) return
    snackbarHostState.showSnackbar(shakeMessage)
    // Runs only after showSnackbar returns, which happens once the snackbar is dismissed or times
    // out.
    playerViewModel.dismissShakePosition()
}
