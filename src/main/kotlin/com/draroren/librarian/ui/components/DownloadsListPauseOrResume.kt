/*
 * Chooses between pausing and resuming a download from its current status: running downloads are
 * paused, while paused, queued, Wi-Fi-queued or failed ones are resumed.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus

internal suspend fun pauseOrResumeDownload(
    downloadManager: DownloadManager,
    downloadInfo: DownloadProgress,
) {
    when (downloadInfo.status) {
        DownloadStatus.DOWNLOADING,
        DownloadStatus.DOWNLOADING_PLAYABLE,
        ->
            downloadManager.pauseDownload(downloadInfo.bookId).logFailure(
                "pauseDownload",
                downloadInfo.bookId,
            )

        // Failed downloads are resumed too, so the same action serves as a retry; any status not
        // listed falls through to a no-op.
        DownloadStatus.PAUSED,
        DownloadStatus.QUEUED,
        DownloadStatus.QUEUED_FOR_WIFI,
        DownloadStatus.FAILED,
        ->
            downloadManager.resumeDownload(downloadInfo.bookId).logFailure(
                "resumeDownload",
                downloadInfo.bookId,
            )

        else -> Unit
    }
}
