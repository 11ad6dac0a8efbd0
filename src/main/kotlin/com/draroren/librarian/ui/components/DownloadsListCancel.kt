/*
 * Cancels the download for the item's book id through the download manager and passes the outcome
 * to logFailure with an operation label.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress

internal suspend fun cancelDownloadItem(downloadManager: DownloadManager, downloadInfo: DownloadProgress) {
    downloadManager.cancelDownload(downloadInfo.bookId).logFailure("cancelDownload", downloadInfo.bookId)
}
