/*
 * Shows the player's current error in a long snackbar and clears the error once the snackbar ends.
 * If the user takes the Retry action, it loads the book again.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import com.draroren.librarian.ui.util.getString

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    playerViewModel: PlayerViewModel,
    uiState: State<PlayerUiState>
) {
    // A null or blank error shows nothing.
    uiState.value.error.takeIf { !it.isNullOrBlank() }?.let { error ->
        // An error marked retryable offers to load the book again.
        val retryable = uiState.value.playerError?.isRetryable == true
        val result = snackbarHostState.showSnackbar(
            error,
            actionLabel = if (retryable) getString("retry") else null,
            duration = SnackbarDuration.Long,
        )
        // showSnackbar suspends until the snackbar is gone, so the error is cleared after a
        // dismissal or timeout as well as after the action.
        playerViewModel.clearError()
        if (result == SnackbarResult.ActionPerformed) playerViewModel.retryLoadBook()
    }
}
