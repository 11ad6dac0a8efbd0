/*
 * Folds the Result of startDownload into feedback for the user. On success it checks the current
 * download progress, and on failure it turns the error into a readable message through UserErrors.
 * showSnackbar suspends until the snackbar is dismissed, so the caller's coroutine waits during
 * that time.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

/**
 * Starts a download of [book]; reports Wi-Fi queueing or a failure in a snackbar,
 * otherwise navigates to the book details.
 */
internal suspend fun downloadBookAndNotify(
    downloadManager: DownloadManager,
    book: Book,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
) {
    downloadManager.startDownload(book).fold(
        onSuccess = {
            val progress = downloadManager.getDownloadProgress(book.id)
            if (progress?.status == DownloadStatus.QUEUED_FOR_WIFI) {
                snackbarHostState.showSnackbar(getString("search_queued_wifi", book.title))
            } else {
                navController.navigate(Screen.bookDetails(bookId = book.id))
            }
        },
        onFailure = { error ->
            snackbarHostState.showSnackbar(getString("search_failed_download", UserErrors.message(error)))
        },
    )
}
