/*
 * Starts a book download and reports the outcome in snackbars. A failed result shows a
 * download-folder error, and the user is sent to the downloads settings when that helper returns
 * true. A download left waiting for Wi-Fi gets a long, dismissible notice. Any exception thrown
 * along the way is shown as a user-facing message instead of reaching the caller.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.util.showDownloadFolderErrorSnackbar
import com.draroren.librarian.util.UserErrors

internal suspend fun startBookDownload(
    downloadManager: DownloadManager,
    currentBook: Book,
    snackbarHostState: SnackbarHostState,
    onOpenSettings: (String) -> Unit
) {
    try {
        val result = downloadManager.startDownload(currentBook)
        result.onFailure { throwable ->
            val message = UserErrors.message(throwable)
            val shouldOpenSettings = showDownloadFolderErrorSnackbar(snackbarHostState, message)
            if (shouldOpenSettings) {
                onOpenSettings("downloads")
            }
        }
        // Runs even after a failed result. A missing progress entry gives a null status, which
        // ends the function here.
        val status = downloadManager.getDownloadProgress(currentBook.id)?.status
        if (status != DownloadStatus.QUEUED_FOR_WIFI) return
        snackbarHostState.showSnackbar(
            message = "Queued '${currentBook.title}' until Wi-Fi is available",
            withDismissAction = true,
            duration = SnackbarDuration.Long
        )
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(
            message = UserErrors.message(e),
            withDismissAction = true,
            duration = SnackbarDuration.Long
        )
    }
}
