/*
 * Asks the download manager to move a book's download one place up, then hands the result to
 * logFailure with an operation label and the book id.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress

internal suspend fun reorderDownloadUp(
    downloadManager: DownloadManager,
    downloadInfo: DownloadProgress,
) {
    downloadManager.reorderDownload(downloadInfo.bookId, moveUp = true).logFailure(
        "reorderDownload (up)",
        downloadInfo.bookId,
    )
}
