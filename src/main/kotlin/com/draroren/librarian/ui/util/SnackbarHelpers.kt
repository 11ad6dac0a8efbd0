package com.draroren.librarian.ui.util

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows a snackbar for download folder errors with a Settings action.
 * 
 * @param snackbarHostState The SnackbarHostState to show the snackbar on
 * @param errorMessage Optional error message to display. If provided and contains
 *                     "No download location configured", shows a friendlier message.
 * @return true if the user tapped Settings, false otherwise
 */
suspend fun showDownloadFolderErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    errorMessage: String? = null
): Boolean {
    // Case-insensitive substring checks run in branch order, so a message matching both folder and
    // permission phrases gets the folder text. Null or blank input also falls to the folder text.
    val message = when {
        errorMessage?.contains("No download location configured", ignoreCase = true) == true ||
        errorMessage?.contains("No download directory selected", ignoreCase = true) == true ->
            "Please set a local books folder"
        errorMessage?.contains("missing permissions", ignoreCase = true) == true ||
        errorMessage?.contains("permission denied", ignoreCase = true) == true ->
            "Storage permission required"
        !errorMessage.isNullOrBlank() -> errorMessage
        else -> "Please set a local books folder"
    }
    
    val result = snackbarHostState.showSnackbar(
        message = message,
        actionLabel = "Settings",
        withDismissAction = true,
        duration = SnackbarDuration.Long
    )
    
    // False for any dismissal, including timeout and the dismiss action.
    return result == SnackbarResult.ActionPerformed
}
