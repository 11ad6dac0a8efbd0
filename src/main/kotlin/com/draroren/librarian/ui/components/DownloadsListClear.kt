/*
 * Clears the download for the item's book id by calling the download manager directly.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress

internal suspend fun clearDownloadItem(downloadManager: DownloadManager, downloadInfo: DownloadProgress) {
    downloadManager.clearDownload(downloadInfo.bookId)
}
