package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    playerViewModel: PlayerViewModel,
    uiState: State<PlayerUiState>
) {
    // Null or blank errors are neither shown nor cleared.
    uiState.value.error.takeIf { !it.isNullOrBlank() }?.let { error ->
        snackbarHostState.showSnackbar(error)
        // Runs only after the snackbar is dismissed.
        playerViewModel.clearError()
    }
}
