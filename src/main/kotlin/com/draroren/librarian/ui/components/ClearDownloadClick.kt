/*
 * Click handler that, when invoked, starts a coroutine in the captured scope to clear the download
 * of the captured entry's book id; the result of clearDownload is not checked.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class ClearDownloadClick(
    private val coroutineScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val downloadInfo: DownloadProgress
) : Function0<Unit> {
    override operator fun invoke() {
        // The call to launch returns at once, so invoke does not wait for clearDownload.
        coroutineScope.launch(
            context = EmptyCoroutineContext,
            start = CoroutineStart.DEFAULT,
            block = {
                downloadManager.clearDownload(downloadInfo.bookId)
            }
        )
    }
}
