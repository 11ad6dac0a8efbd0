/*
 * Runs pauseOrResumeDownload in a new coroutine on the given scope, so callers that cannot suspend
 * can start it; this function returns without waiting for it to finish.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchPauseOrResumeDownload(
    scope: CoroutineScope,
    downloadInfo: DownloadProgress,
    downloadManager: DownloadManager,
) {
    scope.launch {
        pauseOrResumeDownload(downloadManager = downloadManager, downloadInfo = downloadInfo)
    }
}
