/*
 * Click handler that, when invoked, starts a coroutine in the captured scope to cancel the
 * download of the captured entry's book id and then passes the returned result to logFailure.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class CancelDownloadClick(
    private val coroutineScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val downloadInfo: DownloadProgress
) : Function0<Unit> {
    override operator fun invoke() {
        // The call to launch returns at once, so invoke finishes before the cancel request runs.
        coroutineScope.launch(
            context = EmptyCoroutineContext,
            start = CoroutineStart.DEFAULT,
            block = {
                val result = downloadManager.cancelDownload(downloadInfo.bookId)
                // Reports the outcome when cancelling did not succeed
                result.logFailure("cancelDownload", downloadInfo.bookId)
            }
        )
    }
}
